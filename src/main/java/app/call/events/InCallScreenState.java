/*
 * Holds one immutable snapshot of the in-call screen: the call, a reason code, the participant
 * list, three flags, the UI state and the floor details. The constructor first replaces chosen
 * arguments with defaults picked by a bitmask and then checks for nulls. equals, hashCode and
 * toString cover all eight fields in declaration order, giving value semantics.
 */
package app.call.events;

import app.audio.routing.CallItem;

import com.milalia.eptt.android.model.InCallUiState;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class InCallScreenState {
    public final CallItem call;
    public final int reason;
    public final ArrayList<Participant> parts;
    public final boolean activeCallStatus;
    public final boolean canRxMess;
    public final boolean emgActive;
    public final InCallUiState state;
    public final FloorTaken floorTaken;

    // Each bit set in defaults replaces the matching argument with its default value.
    public InCallScreenState(CallItem call, int reason, ArrayList parts, boolean activeCallStatus, boolean canRxMess, boolean emgActive, InCallUiState state, FloorTaken floorTaken, int defaults) {
        // Bit 1 has no default, so call must always be passed. For example, defaults 0xFE keeps
        // only call and resets every other argument.
        if ((defaults & 2) != 0) {
            reason = 0;
        }
        if ((defaults & 4) != 0) {
            // Each defaulted snapshot gets its own new list, so defaulted snapshots never share a
            // participant list.
            parts = new ArrayList<>();
        }
        if ((defaults & 8) != 0) {
            activeCallStatus = false;
        }
        if ((defaults & 0x10) != 0) {
            canRxMess = false;
        }
        if ((defaults & 0x20) != 0) {
            emgActive = false;
        }
        if ((defaults & 0x40) != 0) {
            state = InCallUiState.IDLE;
        }
        if ((defaults & 0x80) != 0) {
            // Each defaulted snapshot likewise gets its own new FloorTaken instance.
            floorTaken = new FloorTaken(null, 0, false, false, 15);
        }
        // The null checks run after defaulting, so a null state or floorTaken is accepted when its
        // bit is set. parts is never checked, so it may stay null.
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(floorTaken, "floorTaken");
        this.call = call;
        this.reason = reason;
        this.parts = parts;
        this.activeCallStatus = activeCallStatus;
        this.canRxMess = canRxMess;
        this.emgActive = emgActive;
        this.state = state;
        this.floorTaken = floorTaken;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof InCallScreenState) {
                InCallScreenState oInCallScreenState = (InCallScreenState) other;
                // Object fields are compared with the null-safe areEqual and the ints and booleans
                // with ==. For parts this uses ArrayList equality, which compares the elements in
                // order.
                if (Intrinsics.areEqual(this.call, oInCallScreenState.call)) {
                    if ((this.reason == oInCallScreenState.reason) && Intrinsics.areEqual(this.parts, oInCallScreenState.parts)) {
                        if (this.activeCallStatus == oInCallScreenState.activeCallStatus) {
                            if (this.canRxMess == oInCallScreenState.canRxMess) {
                                if (!(this.emgActive == oInCallScreenState.emgActive) || !Intrinsics.areEqual(this.state, oInCallScreenState.state) || !Intrinsics.areEqual(this.floorTaken, oInCallScreenState.floorTaken)) {
                                    return false;
                                }
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        CallItem call = this.call;
        // Each step multiplies by 31 and adds the next field's hash, using 0 for null; int
        // overflow wraps around silently.
        int res = (((call != null ? call.hashCode() : 0) * 31) + this.reason) * 31;
        ArrayList<Participant> parts = this.parts;
        int result = (res + (parts != null ? parts.hashCode() : 0)) * 31;
        boolean z = this.activeCallStatus;
        // i starts at 1 and falls to 0 only when emgActive is false. So each flag adds 1 when true
        // and 0 when false, the same as activeCallStatus and canRxMess above.
        int i = 1;
        if (z) {
            z = true;
        }
        int res2 = (result + (z ? 1 : 0)) * 31;
        boolean z2 = this.canRxMess;
        if (z2) {
            z2 = true;
        }
        int res3 = (res2 + (z2 ? 1 : 0)) * 31;
        boolean z3 = this.emgActive;
        if (!z3) {
            i = z3 ? 1 : 0;
        }
        int res4 = (res3 + i) * 31;
        InCallUiState state = this.state;
        int result2 = (res4 + (state != null ? state.hashCode() : 0)) * 31;
        FloorTaken floorTaken = this.floorTaken;
        return result2 + (floorTaken != null ? floorTaken.hashCode() : 0);
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output names every field in declaration order and uses each value's own toString,
        // for example InCallScreenState(call=..., reason=0, ...).
        sb.append("InCallScreenState(call=");
        sb.append(this.call);
        sb.append(", reason=");
        sb.append(this.reason);
        sb.append(", parts=");
        sb.append(this.parts);
        sb.append(", activeCallStatus=");
        sb.append(this.activeCallStatus);
        sb.append(", canRxMess=");
        sb.append(this.canRxMess);
        sb.append(", emgActive=");
        sb.append(this.emgActive);
        sb.append(", state=");
        sb.append(this.state);
        sb.append(", floorTaken=");
        sb.append(this.floorTaken);
        sb.append(")");
        return sb.toString();
    }
}
