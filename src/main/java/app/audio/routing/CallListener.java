/*
 * Defines the callbacks for one call's floor, emergency, location and participant events as empty
 * defaults that a listener subclass may override.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 * Receives the events of one call. CallEventDispatcher posts each callback on the main thread;
 * a listener overrides only the events it wants.
 */
public abstract class CallListener {

    /**
     * Every default body is empty, so an override never needs to call super, and any event left
     * alone is simply dropped.
     */
    public void onCallStateChange(int state) {}

    public void onCallUpdate() {}

    public void onCallEnded(int reason) {}

    public void onLocationUpdate(int userId, LocationInfo location) {}

    public void onFloorGrant(int index) {}

    public void onFloorTaken(Participant participant, boolean persistent, boolean rxSelected, boolean txSelected) {}

    public void onFloorDeny() {}

    public void onFloorIdle() {}

    public void onFloorRevoke() {}

    public void onEmergency() {}

    public void onEmergencyCancel() {}

    public void onEmergencyError() {}

    public void onEmergencyEscalated() {}

    // Participant hooks that the map's participant listener overrides; no call event is routed
    // to them yet.
    public void onCallFailed() {}

    public void onCallDisconnected() {}

    public void onCallReset() {}

    public void onTalkerChanged(int userId) {}

    public void onParticipantListCleared() {}

    public void onParticipantRemoved(int index) {}

    public void onParticipantListUpdated() {}

    public void onParticipantListSynced() {}

    public void onParticipantUpdated(Participant participant, boolean highNoise, boolean background, boolean seen) {}

    public void onParticipantsChanged() {}

    public void onSyncKeyChanged(int syncKey) {}
}
