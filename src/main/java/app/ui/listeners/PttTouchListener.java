/*
 * Turns touches on the push-to-talk view into key press and release calls on the core's emergency
 * router. It always reports the touch as consumed, even when nothing is forwarded because the
 * event is null or the service is not bound or set up.
 */
package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import kotlin.jvm.internal.Intrinsics;

public final class PttTouchListener implements View.OnTouchListener {
    public final TabFragment fragment;

    public PttTouchListener(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent != null) {
            // A missing pttButtonUseCase throws before anything is logged or forwarded.
            if (this.fragment.pttButtonUseCase == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pttButtonUseCase");
                throw null;
            }
            Intrinsics.checkNotNullParameter(motionEvent, "event");
            Debugger.i("PBUC", "onTouch event=" + MotionEvent.actionToString(motionEvent.getAction()));
            ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
            if (ESChatServiceConnection.bound) {
                ServiceBinder binder = ESChatServiceConnection.service;
                if (binder != null) {
                    CoreServiceManager host = binder.service.core;
                    if (host != null) {
                        int action = motionEvent.getAction();
                        // Action 0 is ACTION_DOWN and presses the key; moves and any other actions
                        // fall through without a call, so moving a finger on the button changes
                        // nothing.
                        if (action != 0) {
                            // ACTION_UP or ACTION_CANCEL releases the talk button
                            if (action == 1 || action == 3) {
                                Debugger.i("PBUC", "touchPtt : ptt pressed up by user");
                                host.emergencyRouter.onKeyReleased(true);
                            }
                        } else {
                            Debugger.i("PBUC", "touchPtt : ptt pressed down by user");
                            host.emergencyRouter.onKeyPressed(true, true);
                        }
                    }
                }
            }
        }
        // Returning true keeps this view receiving the rest of the gesture, including the release.
        return true;
    }
}
