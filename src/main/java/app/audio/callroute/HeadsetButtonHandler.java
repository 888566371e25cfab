/*
 * Turns headset and media key releases into push-to-talk start and stop calls on an
 * AudioSessionHost.AudioStopCallback. In mode 1, a first release starts and a second release
 * within 550 ms ends it, timed by MeasureTimer on the AlarmTimers instance. In other active modes
 * each release flips between start and stop. Mode starts at 5, in which, as in modes 3 and 4,
 * every event is left unhandled.
 */
package app.audio.callroute;

import android.view.KeyEvent;

import app.call.event.AlarmTimers;
import app.audio.routing.AudioSessionHost;

import com.milalia.eptt.android.service.PttButtonStateMachine;
import com.milalia.eptt.jcommon.Debugger;

import app.core.api.LocationClientOptions.BusyTimeout;

public class HeadsetButtonHandler {
    /**
     * Must be set before any event is handled, and must be an AudioSessionHost.AudioStopCallback,
     * since handleHeadsetButton casts it to that type.
     */
    public HeadsetCallback callback = null;
    /**
     * Wall-clock time in ms of the release that set pressCount to 1.
     */
    public long lastPressTime = 0;
    /**
     * Must be non-null whenever mode is 1, since that path arms and cancels measureTimer on it.
     */
    public AlarmTimers timer = null;
    public int mode = 5;
    /**
     * 0 when idle, 1 while a second release within 550 ms would end the press.
     */
    public int pressCount = 0;
    /**
     * True between a reported start and the matching onStop.
     */
    public boolean pressed = false;
    public final MeasureTimer measureTimer = new MeasureTimer();

    public interface HeadsetCallback {
    }

    public final class MeasureTimer extends BusyTimeout {
        private MeasureTimer() {
        }

        @Override
        public final void expired() {
            // Stays true unless the timer fired less than 550 ms after lastPressTime.
            boolean waitedLongEnough = true;
            HeadsetButtonHandler headsetButtonHandler = HeadsetButtonHandler.this;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(headsetButtonHandler.mode).append(" processMeasureTimerExpired: ms=").append(headsetButtonHandler.pressCount).append(", bs=").append(headsetButtonHandler.pressed);
            Debugger.i("WHP", stringBuilder.toString());
            // Outside mode 1, or with no pending release, expiry changes nothing; pressed is never
            // touched here, so it stays true after the window closes.
            if (headsetButtonHandler.mode == 1 && headsetButtonHandler.pressCount == 1) {
                if (System.currentTimeMillis() - headsetButtonHandler.lastPressTime < 550) {
                    waitedLongEnough = false;
                }
                if (waitedLongEnough) {
                    headsetButtonHandler.pressCount = 0;
                    headsetButtonHandler.timer.cancelTimer(headsetButtonHandler.measureTimer);
                } else {
                    Debugger.w("WHP", headsetButtonHandler.mode + " measure timer expired too early. wait");
                    // An early expiry checks again after 100 ms. Example: fired at 480 ms, it
                    // checks again at about 580 ms and then resets pressCount.
                    headsetButtonHandler.timer.setTimer(headsetButtonHandler.measureTimer, 100L);
                }
            }
        }
    }

    public boolean handleHeadsetButton(KeyEvent keyEvent) {
        if (this.callback == null || this.mode == 5 || this.mode == 3 || this.mode == 4) {
            return false;
        }
        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        long eventTime = keyEvent.getEventTime();
        long downTime = keyEvent.getDownTime();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.mode).append(" key event code=").append(keyCode).append(", action=").append(action).append(", ts=").append(eventTime).append(", dt=").append(downTime);
        Debugger.i("WHP", stringBuilder.toString());
        // Codes 85, 86, 79 and 126 are KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, MEDIA_STOP, HEADSETHOOK
        // and MEDIA_PLAY. 87 is MEDIA_NEXT: it only ends a mode 1 press, and it is consumed even
        // when no press is active.
        if (keyCode != 85 && keyCode != 86 && keyCode != 79 && keyCode != 126) {
            if (keyCode == 87 && this.mode == 1) {
                this.pressCount = 0;
                this.timer.cancelTimer(this.measureTimer);
                if (this.pressed) {
                    this.pressed = false;
                    ((AudioSessionHost.AudioStopCallback) this.callback).onStop();
                }
                return true;
            }
            return false;
        }
        // Only ACTION_UP (1) is acted on; key-down events for these codes return false and change
        // nothing.
        if (action != 1) {
            return false;
        }
        stringBuilder = new StringBuilder();
        stringBuilder.append(this.mode).append(" processHeadsetButtonEvent: ts=").append(eventTime).append(", ms=").append(this.pressCount).append(", bs=").append(this.pressed);
        Debugger.i("WHP", stringBuilder.toString());
        if (this.mode == 1) {
            // A second release within the measure time ends the press.
            if (this.pressCount == 1) {
                // Covers a measure timer that fired late: after more than 550 ms the pending
                // release is dropped, so this release counts as a first one.
                if (System.currentTimeMillis() - this.lastPressTime > 550) {
                    Debugger.w("WHP", "Forcing idle state because timer did not expire fast enough");
                    this.pressCount = 0;
                    this.timer.cancelTimer(this.measureTimer);
                }
            }
            // Example: a release at 0 ms starts and sets pressCount to 1, and a release at 300 ms
            // ends it. If the timer reset pressCount first, a later release re-arms the window
            // without a new start, because pressed is still true.
            if (this.pressCount == 0) {
                this.pressCount = 1;
                this.lastPressTime = System.currentTimeMillis();
                this.timer.setTimer(this.measureTimer, 550L);
                if (!this.pressed) {
                    this.pressed = true;
                    PttButtonStateMachine pttButtonStateMachine = ((AudioSessionHost.AudioStopCallback) this.callback).host.listener;
                    if (pttButtonStateMachine != null) {
                        pttButtonStateMachine.onKeyPressed(false, true);
                    }
                }
            } else {
                this.pressCount = 0;
                this.timer.cancelTimer(this.measureTimer);
                if (this.pressed) {
                    this.pressed = false;
                    ((AudioSessionHost.AudioStopCallback) this.callback).onStop();
                }
            }
        } else {
            if (this.pressed) {
                Debugger.i("WHP", "Default button release");
                ((AudioSessionHost.AudioStopCallback) this.callback).onStop();
            } else {
                Debugger.i("WHP", "Default button press");
                PttButtonStateMachine pttButtonStateMachine = ((AudioSessionHost.AudioStopCallback) this.callback).host.listener;
                if (pttButtonStateMachine != null) {
                    pttButtonStateMachine.onKeyPressed(false, true);
                }
            }
            this.pressed = !this.pressed;
        }
        // A true result tells the media session the event was consumed.
        return true;
    }
}
