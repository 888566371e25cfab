package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import app.base.KeyDevice;
import app.base.KeyHandlerBase;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP8;
import com.milalia.eptt.jcommon.Debugger;
import com.britetia.csmlib.CSMEventListener;
import com.britetia.csmlib.CSMManager;
import com.britetia.csmlib.CSMServiceProvider;
import com.britetia.spccservice.aidl.RSMInfo;

public class SonimChannelSelector extends KeyHandlerBase {
	private static final String TAG = "SCS";

	private KeyDevice.ChannelKeyListener listener = null;
	private Context ctx = null;
	private CSMServiceProvider csp = null;

	@Override
	public boolean isAvailable() {
		// TODO why bother the system every time? a bit un-kosher;
		// need to look closer
		if (csp == null && ctx != null) {
			// try harder
			createCsp();
		}

		// Any exception clears csp, so the next call rebuilds the provider through createCsp(),
		// for example after the CSM service has restarted.
		try {
			boolean connected = false;
            boolean on = false;

			CSMManager cm = (csp != null) ? csp.get(ctx) : null;
			if (cm != null) {
				connected = cm.isCSMConnected();
                on = cm.isCSMSwitchedOn();
                Debugger.i(TAG, "isAvailable, connected=" + connected
                        + ", on=" + on);
                // Availability means the knob is connected; whether it is switched on is only
                // logged.
                return cm.isCSMConnected();
            } else {
				Debugger.w(TAG, "Fail isAvailable: csm null");
            }
		}
		catch (Exception e) {
			// may try again later after kill csm app.
			Debugger.e(TAG, "Exception getting SCS status. null it.");

			// next time, this will force us to figure it out
			csp = null;

			// don't return, let it continue to below
		}

		// if we have reached here, it's not available
		Debugger.i(TAG, "isAvailable, connected=false");
		return false;
	}

	@Override
	public boolean isManufacturerMatch() {
		PlatformTunables platTunables = PlatformTunablesHelper.tunables();
		return platTunables instanceof SonimXP8 || platTunables instanceof SonimXP5S;
	}

	@Override
	public void init(Context ctx) {
		this.ctx = ctx;
		createCsp();
	}

	/**
	 * The provider binds asynchronously; setup() runs only when the callback reports the service
	 * as connected, and a failure leaves csp null so it can be retried later.
	 */
	private void createCsp() {
		if (csp == null && ctx != null) {
			try {
				csp = CSMServiceProvider.get(ctx, connected -> {
					Debugger.w(TAG, "onServiceConnectionResult=" + connected);
					if (connected) {
						setup();
					}
				});
			}
			catch (Exception e) {
				csp = null;
			}
		}
	}

	/**
	 * Runs on each service connection. The voice announcement is turned off only when
	 * isServiceConnected() was not yet true, and the listener is registered again every time.
	 */
	private void setup() {
		try {
			boolean connected = csp.isServiceConnected();
			Debugger.i(TAG, "init, service connected=" + connected);
			CSMManager cm = csp.get(ctx);

			if (cm != null) {
				if (!connected) {
					// the first time getting called, disable Sonim's super-annoying
					// voice announcement when switching channels
					Debugger.i(TAG, "disable audio (voice announcement)");
					cm.setAudioEnabled(false);
				}
				else {
					// on hot reboot, we will be connected
					Debugger.w(TAG, "Perhaps service died and restarted?");
				}

				Debugger.i(TAG, "register csm listener");
				boolean registered = cm.registerCSMEventListener(el);
				Debugger.i(TAG, "csm registered: " + registered);

				// If the knob is already attached, the listener is told the current channel at
				// once, since no onCSMConnected event will arrive for it.
				if (cm.isCSMConnected()) {
					int chn = cm.getCurrentChannel();
					Debugger.i(TAG, "got current channel=" + chn);
					if (listener != null) {
						listener.selectChannel(this, chn);
					}
				}
				else {
					Debugger.w(TAG, "Fail init: csm not connected");
					// Will get notice later that csm connected via onCSMConnected()
				}

			} else {
				Debugger.w(TAG, "Fail init: csm null");
			}
		}
		catch (Exception e) {
			LogUtil.logWithException("Fail init: ", e, TAG);
		}
	}

    @Override
    public void registerChannelKeyListener(KeyDevice.ChannelKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInfinite() {
        return false;
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    /**
     * Channel numbers from the knob are forwarded as they come; isSequential() is true and
     * isInfinite() is false, which tells callers it is a bounded dial rather than an endless
     * encoder.
     */
    private final CSMEventListener el = new CSMEventListener() {

		@Override
		// Called when the channel is changed
		public void onCSMChannelChanged(int nChannel) {
			Debugger.w(TAG, "onCSMChannelChanged=" + nChannel);
			if (listener != null) {
				listener.selectChannel(SonimChannelSelector.this, nChannel);
			}
			super.onCSMChannelChanged(nChannel);
		}

		@Override	// Called when the Channel is switched off
		public void onCSMChannelOff() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel Off");
			super.onCSMChannelOff();
		}

		@Override	// Called when the Channel is powered on
		public void onCSMChannelOn() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel On");
			super.onCSMChannelOn();
		}

		@Override
		// Called when Channel Selector knob is connected
		public void onCSMConnected(RSMInfo rsmInfo) {
			// This is read again at connect time, because the channel may have changed while the
			// knob was detached.
			CSMManager cm = csp != null ? csp.get(ctx) : null;
			if (cm != null) {
				int channel = cm.getCurrentChannel();
				LogUtil.logWithInt("CSMEventListener: CSM Connected, current channel=", channel, TAG);
				if (listener != null) {
					listener.onChannelSelectorAttached();
					listener.selectChannel(SonimChannelSelector.this, channel);
				}
			}
			super.onCSMConnected(rsmInfo);
		}

		@Override
		// Called when Channel Selector knob is disconnected
		public void onCSMDisconnected() {
			Debugger.i(TAG, "CSMEventListener: CSM Disconnected");
			if (listener != null) {
				listener.onChannelSelectorDetached();
			}
			super.onCSMDisconnected();
		}
	};
}
