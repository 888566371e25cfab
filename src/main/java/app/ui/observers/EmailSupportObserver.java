/*
 * Reacts to the email-support-sent flag. When the flag is true, it logs a warning, shows the
 * sent_message_to_support toast with duration 0, and resets the flag. A false value does nothing.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class EmailSupportObserver<T> implements Observer {
    public final PttActivity activity;

    public EmailSupportObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean it = (Boolean) o;
        Intrinsics.checkNotNullExpressionValue(it, "it");
        if (it.booleanValue()) {
            Debugger.w("PTT", "email support completed");
            PttActivity target = this.activity;
            String string = target.getString(R.string.sent_message_to_support);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.sent_message_to_support)");
            FragmentActivityExtKt.showToast(target, string, 0);
            // Setting the flag back to false notifies this observer again with false, which is
            // ignored. It also stops a later re-delivery of the old true value from showing the
            // toast twice.
            this.activity.getPttActivityViewModel().getEmailSupportSent().setValue(Boolean.valueOf(false));
        }
    }
}
