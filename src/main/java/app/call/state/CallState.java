/*
 * Models a call's lifecycle as a closed set of states. Idle and Terminated are shared singletons,
 * while Incoming, Connected and Active each carry the CallItem they refer to. Callers tell the
 * states apart by their type, as isIdle does.
 */
package app.call.state;

import app.audio.routing.CallItem;

import kotlin.jvm.internal.Intrinsics;

public abstract class CallState {
    public CallState() {}

    /**
     * Uses an instanceof test, so it is true only for the Idle subclass; every other state,
     * Terminated included, returns false.
     */
    public final boolean isIdle() {
        return this instanceof Idle;
    }

    public CallState(kotlin.jvm.internal.DefaultConstructorMarker marker) {}

    public static final class Idle extends CallState {
        public static final CallState.Idle INSTANCE = new CallState.Idle();

        public Idle() {
            super(null);
        }
    }

    public static final class Incoming extends CallState {
        public final CallItem call;

        public Incoming(CallItem call) {
            super(null);
            this.call = call;
        }
    }

    public static final class Connected extends CallState {
        public final CallItem call;

        public Connected(CallItem call) {
            super(null);
            // Of the three call-carrying states, only Connected rejects a null call, with a
            // NullPointerException; Incoming and Active store whatever they are given.
            Intrinsics.checkNotNullParameter(call, "call");
            this.call = call;
        }
    }

    public static final class Active extends CallState {
        public final CallItem call;

        public Active(CallItem call) {
            super(null);
            this.call = call;
        }
    }

    public static final class Terminated extends CallState {
        public static final CallState.Terminated INSTANCE = new CallState.Terminated();

        public Terminated() {
            super(null);
        }
    }
}
