/*
 * Debounces PTT key edges by posting MSG_PTT_PRESSED or MSG_PTT_RELEASED to a Handler whose
 * callback is a PttEventHandler built around this machine. keyState records the last reported
 * edge, so repeated presses or releases are ignored. An opposite edge that arrives while the
 * earlier message is still queued cancels that message instead of posting its own. A press and
 * release within the delay therefore reach the handler as nothing at all. The public fields are
 * state shared with the handler side, and resetState drops queued messages and clears the floor
 * and reset flags.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;

import app.audio.callroute.CallAudioManager;
import app.audio.routing.CallItem;
import app.audio.routing.PttEventHandler;
import app.audio.routing.CoreServiceManager;

import com.milalia.eptt.jcommon.Debugger;

public class PttButtonStateMachine {
    private static final String TAG = "PTTBSM";

    private static final int MSG_PTT_PRESSED = 1;
    private static final int MSG_PTT_RELEASED = 2;

    private static final long DEBOUNCE_DELAY_MS = 50L;
    private static final long LONG_DEBOUNCE_DELAY_MS = 200L;

    public enum KeyState {PRESSED, RELEASED}

    public interface PttListener {
    }

    public final CoreServiceManager owner;
    public final Handler handler;
    public final ESChatCallManager callManager;
    public final CallAudioManager settings;

    public PttListener listener = null;
    public boolean debounced = true;
    public KeyState keyState = KeyState.RELEASED;
    public long pressTimeMillis;
    public boolean resetFlag = false;
    public int selectedCallIndex = -1;
    public int lastCallIndex = -1;
    public boolean hasFloor = false;

    public PttButtonStateMachine(CoreServiceManager o, ESChatCallManager callManager, CallAudioManager s) {
        this.owner = o;
        this.callManager = callManager;
        this.settings = s;
        // The Callback-only Handler constructor binds to the calling thread's Looper, so this must
        // be built on a thread that has one; messages are then handled on that thread.
        handler = new Handler(new PttEventHandler(this));
    }

    public void onKeyPressed(boolean debounce, boolean longDebounce) {
        boolean change = keyState != KeyState.PRESSED;
        // Set only when zero, so repeated press reports keep the first press time until a release
        // zeroes it.
        if (pressTimeMillis <= 0) {
            pressTimeMillis = System.currentTimeMillis();
        }
        Debugger.i(TAG, "PTT key pressed debounce=" + debounce +
                ", change=" + change +
                ", " + pressTimeMillis);

        if (change) {
            Debugger.i(TAG, "Change detected");
            keyState = KeyState.PRESSED;
            this.debounced = longDebounce;
            // A release is still queued, so the handler never saw the key go up; dropping the
            // release keeps it seeing one continuous press.
            if (handler.hasMessages(MSG_PTT_RELEASED)) {
                Debugger.i(TAG, "A PTT key release was pending. Remove it and do nothing");
                handler.removeMessages(MSG_PTT_RELEASED);
            } else if (debounce) {
                handler.sendEmptyMessageDelayed(MSG_PTT_PRESSED, DEBOUNCE_DELAY_MS);

                ESChatService service = owner.service;
                if (service != null) {
                    // RECORD_AUDIO is requested on every press edge that posts a message, whenever
                    // the owner has a service.
                    service.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 0);
                }
            } else {
                handler.sendEmptyMessage(MSG_PTT_PRESSED);

                ESChatService service = owner.service;
                if (service != null) {
                    service.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 0);
                }
            }
        }
    }

    public void onKeyReleased(boolean debounce) {
        boolean change = keyState != KeyState.RELEASED;
        Debugger.i(TAG, "PTT key released, debounce=" + debounce +
                ", change=" + change);

        // Cleared even for a duplicate release, so the next press always records a fresh time.
        pressTimeMillis = 0;

        if (change) {
            Debugger.i(TAG, "Change detected");
            keyState = KeyState.RELEASED;
            if (handler.hasMessages(MSG_PTT_PRESSED)) {
                Debugger.i(TAG, "A PTT key press was pending. Remove it and do nothing");
                handler.removeMessages(MSG_PTT_PRESSED);
            } else if (debounce) {
                // Releases wait 200 ms while the floor is held, else 50 ms.
                handler.sendEmptyMessageDelayed(MSG_PTT_RELEASED, hasFloor
                        ? LONG_DEBOUNCE_DELAY_MS
                        : DEBOUNCE_DELAY_MS);
            } else {
                handler.sendEmptyMessage(MSG_PTT_RELEASED);
            }
        }
    }

    public void onCallCanceled(final CallItem call) {
        // Call ids are compared directly against the stored indices; -1 in either index means
        // none.
        boolean isSelectedCall = call.getCallId() == selectedCallIndex;
        boolean isLastSelectedCall = call.getCallId() == lastCallIndex;

        Debugger.i(TAG, "callCanceled, isSelectedCall=" + isSelectedCall +
                ", selectedCallIndex=" + selectedCallIndex +
                ", isLastSelectedCall=" + isLastSelectedCall);

        // Example: selectedCallIndex=-1, lastCallIndex=3, and call id 3 is cancelled, so the state
        // is reset; with selectedCallIndex=5 the same call is ignored.
        if (isSelectedCall || (selectedCallIndex < 0 && isLastSelectedCall)) {
            resetState();
        }
    }

    /**
     * keyState and pressTimeMillis are left untouched, so a key still held stays PRESSED and its
     * later release still counts as a change.
     */
    public final void resetState() {
        Debugger.i(TAG, "resetState");
        hasFloor = false;
        resetFlag = false;
        handler.removeMessages(MSG_PTT_PRESSED);
        handler.removeMessages(MSG_PTT_RELEASED);
    }
}
