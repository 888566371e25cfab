/*
 * Holds one call-status snapshot: an index, the active channel name, an active count, a state, the
 * trying and emergency-talking flags and a reason text. The constructor's defaults bit mask swaps
 * in default values for chosen parameters before the null checks run. equals, hashCode and
 * toString then work over all seven fields in constructor order.
 */
package app.call.events;

import com.milalia.eptt.android.model.State;

import kotlin.jvm.internal.Intrinsics;

public final class CallStatusEvent {

    public final int index;

    public final String activeChannel;

    public final int activeCount;

    public final State state;

    public final boolean trying;

    public final boolean isEmergencyTalking;

    public final String reason;


    // Bits in defaults select the default value of the matching parameter
    public CallStatusEvent(int index, String activeChannel, int activeCount, State state, boolean trying, boolean isEmergencyTalking, String reason, int defaults) {
        // Bit 2 gives an empty activeChannel, bit 4 a count of 0, bit 16 trying false and bit 32
        // isEmergencyTalking false. Bits 1, 8 and 64 change nothing, so index, state and reason
        // are always taken as passed. With defaults 6, a null activeChannel becomes "" and a count
        // of 9 becomes 0.
        if ((defaults & 2) != 0) {
            activeChannel = "";
        }
        if ((defaults & 4) != 0) {
            activeCount = 0;
        }
        if ((defaults & 16) != 0) {
            trying = false;
        }
        isEmergencyTalking = (defaults & 32) != 0 ? false : isEmergencyTalking;
        // These checks run after the defaults, so a null activeChannel gets through only when bit
        // 2 is set. state and reason have no default and are rejected here when null.
        Intrinsics.checkNotNullParameter(activeChannel, "activeChannel");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.index = index;
        this.activeChannel = activeChannel;
        this.activeCount = activeCount;
        this.state = state;
        this.trying = trying;
        this.isEmergencyTalking = isEmergencyTalking;
        this.reason = reason;
    }


    /**
     * Checks index first, then each remaining field in constructor order; state and both strings
     * go through Intrinsics.areEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CallStatusEvent) {
                CallStatusEvent callStatusEvent = (CallStatusEvent) obj;
                if (this.index == callStatusEvent.index) {

                    if (!Intrinsics.areEqual(this.activeChannel, callStatusEvent.activeChannel)) {
                        return false;
                    }
                    if (this.activeCount != callStatusEvent.activeCount) {
                        return false;
                    }
                    if (!Intrinsics.areEqual(this.state, callStatusEvent.state)) {
                        return false;
                    }
                    if (this.trying != callStatusEvent.trying) {
                        return false;
                    }
                    if (this.isEmergencyTalking != callStatusEvent.isEmergencyTalking) {
                        return false;
                    }

                    if (!Intrinsics.areEqual(this.reason, callStatusEvent.reason)) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Combines the seven fields with the multiplier 31 in constructor order, and each true boolean
     * adds 1. emergencyFlag ends up equal to isEmergencyTalking, because it starts true and is
     * overwritten only with false.
     */
    @Override
    public int hashCode() {
        int result = this.index * 31;
        String channel = this.activeChannel;
        int stateHash = 0;
        int afterCount = (((result + (channel != null ? channel.hashCode() : 0)) * 31) + this.activeCount) * 31;
        State currentState = this.state;
        if (currentState != null) {
            stateHash = currentState.hashCode();
        }
        int afterState = (afterCount + stateHash) * 31;
        boolean tryingFlag = this.trying;
        boolean emergencyFlag = true;
        int afterTrying = (afterState + (tryingFlag ? 1 : 0)) * 31;
        boolean emergencyValue = this.isEmergencyTalking;
        if (!emergencyValue) {
            emergencyFlag = emergencyValue;
        }
        int afterEmergency = (afterTrying + (emergencyFlag ? 1 : 0)) * 31;
        String reasonText = this.reason;
        return afterEmergency + (reasonText != null ? reasonText.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CallStatusEvent(index=");
        builder.append(this.index);
        builder.append(", activeChannel=");
        builder.append(this.activeChannel);
        builder.append(", activeCount=");
        builder.append(this.activeCount);
        builder.append(", state=");
        builder.append(this.state);
        builder.append(", trying=");
        builder.append(this.trying);
        builder.append(", isEmergencyTalking=");
        builder.append(this.isEmergencyTalking);
        builder.append(", reason=");
        return builder.append(this.reason).append(")").toString();
    }
}
