/*
 * Wraps one CallItem, rejected at construction if null, as an immutable event value; two events
 * are equal exactly when their calls are equal, and the hash code is the call's own hash.
 */
package app.ui.status;

import app.audio.routing.CallItem;
import app.ptt.util.LogUtil;

public final class CallAlertEvent {
    public final CallItem alertCall;

    public CallAlertEvent(CallItem alertCall) {
        // Because of this check alertCall is never null after construction, so the null branch in
        // hashCode does not run for a constructed event.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alertCall, "alertCall");
        this.alertCall = alertCall;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CallAlertEvent) {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.alertCall, ((CallAlertEvent) obj).alertCall);
        }
        return false;
    }

    public int hashCode() {
        CallItem callItem = this.alertCall;
        if (callItem != null) {
            return callItem.hashCode();
        }
        return 0;
    }

    public String toString() {
        return LogUtil.newBuilderString("GroupMemberAlertCallEvent(alertCall=").append(this.alertCall).append(")").toString();
    }
}
