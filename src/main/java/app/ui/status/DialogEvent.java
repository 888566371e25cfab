/*
 * Base type for dialog requests. Each nested subclass carries one non-null CallItem: one asks for
 * a call alert dialog and the other for an incoming-call dialog. The marker constructor only
 * delegates to the no-argument one and is what the subclasses reach with super(null).
 */
package app.ui.status;

import app.audio.routing.CallItem;

public abstract class DialogEvent {
    public DialogEvent() {
    }

    public DialogEvent(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class CallAlertDialogEvent extends DialogEvent {
        public final CallItem eschatCall;

        public CallAlertDialogEvent(CallItem eschatCall) {
            super(null);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(eschatCall, "eschatCall");
            this.eschatCall = eschatCall;
        }
    }

    public static final class IncomingCallEvent extends DialogEvent {
        public final CallItem eschatCall;

        public IncomingCallEvent(CallItem eschatCall) {
            super(null);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(eschatCall, "eschatCall");
            this.eschatCall = eschatCall;
        }
    }
}
