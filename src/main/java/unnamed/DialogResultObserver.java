/*
 * Observes ErrorEvent values for list management on a PttActivity and shows dialogs through its
 * DialogUseCase. Kind 0 treats the event as a failure: it logs at error level and shows a failure
 * dialog. Kind 1 treats it as a result: it logs at warning level and shows a result dialog only
 * for codes other than 0 and 1. Both kinds skip events whose error is Integer.MIN_VALUE, and any
 * other kind throws NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import app.call.events.ErrorEvent;
import app.error.text.ErrorTextKt;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class DialogResultObserver<T> implements Observer {

    /**
     * 0 handles failure events and 1 handles result events.
     */
    public final int kind;
    public final Object owner;

    public DialogResultObserver(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onChanged(final Object t) {
        final int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            final ErrorEvent errorEvent = (ErrorEvent)t;
            // An event carrying Integer.MIN_VALUE is skipped entirely, with no log and no dialog.
            if (errorEvent.error != Integer.MIN_VALUE) {
                final DialogUseCase duc = ((PttActivity)this.owner).dialogUseCase;
                // dialogUseCase is a late-initialized property, so reading it before it is
                // assigned throws UninitializedPropertyAccessException.
                if (duc == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogUseCase");
                    throw null;
                }
                Intrinsics.checkNotNullExpressionValue((Object)errorEvent, "it");
                Intrinsics.checkNotNullParameter((Object)errorEvent, "result");
                final StringBuilder sb = new StringBuilder();
                sb.append("showListManagementResult result=");
                sb.append(errorEvent.error);
                sb.append(" extra=");
                sb.append(errorEvent.extra);
                Debugger.w("DUC", sb.toString());
                // Codes 0 and 1 are only logged. Any other code, for example 5, gets a dialog
                // whose message text comes from getResultMessage.
                if (errorEvent.error != 0 && errorEvent.error != 1) {
                    final String string = duc.getContext().getString(R.string.list_management_result);
                    final String s = ErrorTextKt.getResultMessage(errorEvent.error, duc.getContext());
                    final String string2 = duc.getContext().getString(R.string.ok);
                    duc.getDialogFactory().showNoOpDialog(string, s, "TAG_LIST_MANAGEMENT_RESULT", string2);
                }
            }
        }
        else {
            final ErrorEvent errorEvent2 = (ErrorEvent)t;
            if (errorEvent2.error != Integer.MIN_VALUE) {
                final DialogUseCase duc2 = ((PttActivity)this.owner).dialogUseCase;
                if (duc2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogUseCase");
                    throw null;
                }
                Intrinsics.checkNotNullExpressionValue((Object)errorEvent2, "it");
                Intrinsics.checkNotNullParameter((Object)errorEvent2, "error");
                final StringBuilder sb2 = new StringBuilder();
                sb2.append("showListManagementError error=");
                sb2.append(errorEvent2.error);
                sb2.append(" extra=");
                sb2.append(errorEvent2.extra);
                Debugger.e("DUC", sb2.toString());
                final String string3 = duc2.getContext().getString(R.string.list_management_failure);
                final String s2 = ErrorTextKt.getResultMessage(errorEvent2.error, duc2.getContext());
                final String string4 = duc2.getContext().getString(R.string.ok);
                // Unlike the result path, the failure dialog is shown for every code that passed
                // the MIN_VALUE check, including 0 and 1.
                duc2.getDialogFactory().showNoOpDialog(string3, s2, "TAG_LIST_MANAGEMENT_FAILURE", string4);
            }
        }
    }
}
