/*
 * Owns a MediaSessionCompat through which media button presses reach a HeadsetButtonHandler. The
 * constructor creates the session with MediaButtonReceiver as its button target.
 * registerMediaButton puts the session in a playing state with mediaCallback, and
 * unregisterMediaButton puts it in a stopped, inactive state with no callback.
 * mediaButtonRegistered keeps either call from repeating its work, and finalize unregisters and
 * releases the session.
 */
package app.audio.callroute;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import app.call.event.LogObserver;

import com.milalia.eptt.jcommon.Debugger;

public class MediaButtonHandler {
    /**
     * Set from outside; while it is null, button events get the default
     * MediaSessionCompat.Callback handling.
     */
    public HeadsetButtonHandler headsetHandler = null;
    /**
     * Thread on which the session and controller callbacks are delivered.
     */
    public final Handler handler;
    public MediaSessionCompat session;
    public boolean mediaButtonRegistered = false;
    public final MediaSessionCompat.Callback mediaCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                    Debugger.i("MBA", "onCommand");
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    KeyEvent event = null;
                    Bundle extras = mediaButtonEvent.getExtras();
                    if (extras != null) {
                        // Android puts the pressed KeyEvent under Intent.EXTRA_KEY_EVENT. An
                        // intent without extras, or without that entry, returns false and leaves
                        // the event unhandled.
                        event = (KeyEvent) extras.get("android.intent.extra.KEY_EVENT");
                    }
                    if (event != null) {
                        Debugger.i("MBA", new StringBuilder("onMediaButtonEvent ").append(event.getKeyCode()).toString());
                        HeadsetButtonHandler buttonHandler = headsetHandler;
                        if (buttonHandler != null) {
                            // The handler's result decides whether the session treats the button
                            // as consumed.
                            return buttonHandler.handleHeadsetButton(event);
                        }
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    return false;
                }
            };

    public MediaButtonHandler(Context context, Handler handler) {
        Debugger.i("MBA", "Create media session");
        this.handler = handler;
        // Uses LogObserver.TAG as the session tag. The ComponentName here and the PendingIntent
        // below both point at MediaButtonReceiver.
        this.session =
                new MediaSessionCompat(
                        context,
                        LogObserver.TAG,
                        new ComponentName(context, MediaButtonReceiver.class),
                        null);
        MediaControllerCompat controller = this.session.getController();
        // This controller callback only logs playback state changes, on handler.
        controller.registerCallback(
                new MediaControllerCompat.Callback() {
                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        Debugger.i("MBA", "onPlaybackStateChanged newState=" + state);
                    }
                },
                this.handler);
        Intent mediaButton = new Intent("android.intent.action.MEDIA_BUTTON");
        mediaButton.setClass(context, MediaButtonReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, mediaButton, 0);
        this.session.setMediaButtonReceiver(pendingIntent);
    }

    public void unregisterMediaButton() {
        Debugger.i("MBA", new StringBuilder("unregisterMediaButton, mediaButtonRegistered=").append(this.mediaButtonRegistered).toString());
        if (this.session != null && this.mediaButtonRegistered) {
            // State 1 is PlaybackStateCompat.STATE_STOPPED and action 1 is ACTION_STOP, at
            // position -1 (unknown) and speed 0.
            PlaybackStateCompat playbackState =
                    new PlaybackStateCompat.Builder().setState(1, -1L, 0.0F).setActions(1L).build();
            this.session.setPlaybackState(playbackState);
            this.session.setCallback(null, null);
            // An inactive session no longer receives media buttons.
            this.session.setActive(false);
            this.mediaButtonRegistered = false;
        }
    }

    /**
     * Puts the session in the playing state with the button callback, so media buttons come here.
     */
    public void registerMediaButton() {
        Debugger.i("MBA", new StringBuilder("registerMediaButton, mediaButtonRegistered=").append(this.mediaButtonRegistered).toString());
        if (this.session != null && !this.mediaButtonRegistered) {
            PlaybackStateCompat playbackState =
                    new PlaybackStateCompat.Builder().setState(3, -1L, 1.0F).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build();
            this.session.setPlaybackState(playbackState);
            this.session.setCallback(this.mediaCallback, this.handler);
            this.mediaButtonRegistered = true;
        }
    }

    public void setActive(boolean active) {
        // Does nothing once finalize has released the session and set it to null.
        if (this.session != null) {
            this.session.setActive(active);
        }
    }

    @Override
    public void finalize() {
        // Unregisters first, while the session still exists, since unregisterMediaButton skips its
        // work when the session is null.
        unregisterMediaButton();
        if (this.session != null) {
            this.session.release();
            this.session = null;
        }
    }
}
