/*
 * Filters ContentObserver notifications down to four volume setting paths. When the configured
 * tunables are SonimXP8, it asks the bound service's headset manager to store the current volume.
 * refreshState reaches that manager through a chain of checks that ends quietly when the service
 * is unbound or not ready.
 */
package app.ui.observers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.tunables.TunableConfig;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP8;

/**
 * Watches the system volume settings and, on Sonim XP8, refreshes the headset state.
 */
public final class VolumeSettingObserver extends ContentObserver {
    public final TunableConfig uiTunables;

    public VolumeSettingObserver(TunableConfig uiTunables, Handler handler) {
        super(handler);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uiTunables, "uiTunables");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(handler, "handler");
        this.uiTunables = uiTunables;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes made through this observer itself are not reported back to it.
        return false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // A null uri or path ends without action, and any path outside the four listed cases
        // returns before logging.
        String path = uri != null ? uri.getPath() : null;
        if (path != null) {
            switch (path) {
                case "/system/volume_music_headset":
                case "/system/volume_voice_bt_sco":
                case "/system/volume_voice_speaker":
                case "/system/volume_voice_earpiece":
                    break;
                default:
                    return;
            }
            // The log flag records whether the SonimXP8 check passed, so changes that skip the
            // refresh are visible in the log too.
            LogUtil.logWithFlag(LogUtil.newBuilder("onChange ").append(uri.getPath()).append(' '),
                    this.uiTunables.tunables instanceof SonimXP8, "ECO");
            if (this.uiTunables.tunables instanceof SonimXP8) {
                refreshState();
            }
        }
    }

    public final void refreshState() {
        // Each link (bound flag, binder, core manager) is checked in turn, so a call made before
        // the service is ready does nothing.
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager coreServiceManager = binder.service.core;
                if (coreServiceManager != null) {
                    coreServiceManager.headsetManager.storeCurrentVolume2();
                }
            }
        }
    }
}
