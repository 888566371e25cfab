/*
 * Bundles the fixed push-to-talk button presentations, each pairing a text label with a prompt
 * string and a button drawable. Some states share a drawable and differ only by prompt, such as
 * floorTaken and floorTakenReleasePtt, while greenIdle and greyIdle share a prompt and differ by
 * drawable. Each call to PttButtonStatesFactory.get builds a new instance.
 */
package app.ui.status;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase.PttState;

public final class PttButtonStates {
    /**
     * floorGranted is the only state with the pressed drawable, and waiting is the only one with
     * the waiting-for-floor drawable.
     */
    public final PttState floorGranted = new PttState("floor granted", R.string.releaseToStop, R.drawable.ptt_button_in_call_pressed);
    public final PttState floorTaken = new PttState("floor taken", R.string.floorTaken, R.drawable.ptt_button_in_call_rx);
    public final PttState floorTakenReleasePtt = new PttState("floor taken release ptt", R.string.releasePtt, R.drawable.ptt_button_in_call_rx);
    public final PttState greenIdle = new PttState("green idle", R.string.pushToTalk, R.drawable.ptt_button_idle);
    public final PttState greenIdleRemote = new PttState("green idle remote", R.string.pushToAlert, R.drawable.ptt_button_idle);
    public final PttState greyIdle = new PttState("grey idle", R.string.pushToTalk, R.drawable.ptt_button_in_call_rx);
    public final PttState monitorOnly = new PttState("monitor only", R.string.monitor_only, R.drawable.ptt_button_in_call_rx);
    public final PttState pushToMonitor = new PttState("push to monitor", R.string.pushToMonitor, R.drawable.ptt_button_idle);
    public final PttState waiting = new PttState("waiting", R.string.waitForFloor, R.drawable.ptt_button_waiting_for_floor);
}
