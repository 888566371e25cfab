/*
 * Touch listener for the audio path widget fragment that acts when a finger lifts. It registers
 * the fragment's swipe expiry listener and, if the chat service is bound and its core is up,
 * passes that listener to the session controller with a 1000 ms timeout. It never consumes the
 * event.
 */
package app.audiopath.widget;

import android.view.MotionEvent;
import android.view.View;

import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.eschatwidget.AudioPathWidgetFragment;

public final class AudioPathTouchListener implements View.OnTouchListener {

    public final AudioPathWidgetFragment fragment;

    public AudioPathTouchListener(AudioPathWidgetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP is handled; down and move events, and a null event, pass straight
        // through.
        if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            AudioPathWidgetFragment.SwipeCallback swipeCallback = fragment.getSwipeCallback();
            swipeCallback.registerExpiryListener();
            if (ESChatServiceConnection.bound){
                ServiceBinder serviceBinder = ESChatServiceConnection.service;
                if (serviceBinder != null) {
                    CoreServiceManager serviceHost = serviceBinder.service.core;
                    if (serviceHost != null) {
                        serviceHost.sessionController.storeWithTimeout(swipeCallback.getExpiryListener(), 1000L);
                    }
                }
            }
        }
        // Returning false lets the view's own touch and click handling still run after this.
        return false;
    }
}
