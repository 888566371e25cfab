/*
 * Map state for the call context that also remembers the call last passed to onCallUpdated and
 * returns it from getCall. A call change or a state change forgets that call and clears the call
 * pins before the view model is told. The participant, pin and loading callbacks, which the base
 * state only logs, are forwarded to the view model here.
 */
package app.map.state;

import app.audio.routing.CallItem;
import app.map.context.MapPin;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;

public final class CurrentCallMapState extends BaseMapState {

    public final MapViewModel viewModel;

    /**
     * Set by onCallUpdated and cleared by clearEndedCall; it is null until the first update.
     */
    public CallItem currentCall;

    public CurrentCallMapState(MapViewModel vm, HashMap<MapContextEnum, MapStateListener> stateMap) {
        super(MapContextEnum.CURRENT_SELECTED_TX_CALL, vm, stateMap);
        this.viewModel = vm;
        setTag("TMS");
    }

    @Override
    public MapViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onCallUpdated(CallItem call) {
        // The call is stored before the base clears the call pins and forwards it, so getCall
        // already returns it while the view model handles the update.
        this.currentCall = call;
        super.onCallUpdated(call);
    }

    @Override
    public void onCallChanged(boolean show, int activeCallState, boolean location) {
        clearEndedCall();
        clearCallPins();
        getViewModel().onCallChanged(show, activeCallState, location);
    }

    @Override
    public void onStateChanged(int activeCallState) {
        clearEndedCall();
        clearCallPins();
        getViewModel().onCallChanged(false, activeCallState, false);
    }

    /**
     * Forgets the remembered call and clears the call context's pins, so getCall returns null
     * afterwards.
     */
    public final void clearEndedCall() {
        Debugger.i(this.tag, "clearCallOnEnded call=" + this.currentCall);
        this.currentCall = null;
        clearCallPins();
    }

    @Override
    public void onLoadingChanged(boolean show) {
        getViewModel().onLoadingChanged(show);
    }

    @Override
    public CallItem getCall() {
        return this.currentCall;
    }

    @Override
    public void onPinLocated(MapPin pin) {
        getViewModel().onPinLocated(pin);
    }

    @Override
    public void onParticipantSelected(MapPin pin, boolean isSelf) {
        getViewModel().onParticipantSelected(pin, isSelf);
    }

    @Override
    public void onParticipantsUpdated() {
        getViewModel().onParticipantsUpdated();
    }
}
