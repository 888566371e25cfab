/*
 * Pairs an array of participants with an optional group id and compares events by the array
 * contents and the id.
 */
package app.call.events;

import com.milalia.eptt.core.common.Participant;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class CallMessageEvent {

    public final Participant[] participants;


    public final Integer groupId;


    public CallMessageEvent(Participant[] participants, Integer groupId) {
        this.participants = participants;
        this.groupId = groupId;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires exactly this class; because the class is final this behaves like instanceof,
        // except that null is also rejected here.
        if (!Intrinsics.areEqual(CallMessageEvent.class, obj != null ? obj.getClass() : null)) {
            return false;
        }
        CallMessageEvent callMessageEvent = (CallMessageEvent) obj;
        // The arrays are compared element by element with Arrays.equals, and a null array equals
        // only another null array.
        Participant[] ownParticipants = this.participants;
        if (ownParticipants != null) {
            Participant[] otherParticipants = callMessageEvent.participants;
            if (otherParticipants == null) {
                return false;
            }
            if (!Arrays.equals(ownParticipants, otherParticipants)) {
                return false;
            }
        } else if (callMessageEvent.participants != null) {
            return false;
        }
        return Intrinsics.areEqual(this.groupId, callMessageEvent.groupId);
    }


    /**
     * Hashes only the participants, so events that differ only in groupId share a hash, which
     * still agrees with equals.
     */
    @Override
    public int hashCode() {
        Participant[] ownParticipants = this.participants;
        if (ownParticipants != null) {
            return Arrays.hashCode(ownParticipants);
        }
        return 0;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CallMessageEvent(participants=");
        builder.append(Arrays.toString(this.participants));
        builder.append(", groupId=");
        builder.append(this.groupId);
        builder.append(")");
        return builder.toString();
    }
}
