/*
 * On click, opens the email support screen only when the chat service is bound, its binder is
 * present and the core log writer exists. Otherwise it logs a warning and stays on the current
 * screen.
 */
package app.ui.listeners;

import android.view.View;

import app.audio.routing.ServiceBinder;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.jcommon.Debugger;

import androidx.fragment.app.FragmentActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class EmailSupportClickListener implements View.OnClickListener {
    public final ActivationFragment fragment;
    public EmailSupportClickListener(final ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {

        boolean serviceBound = ESChatServiceConnection.bound;
        ServiceBinder serviceBinder = ESChatServiceConnection.service;
        Unit result;
        // The && order matters here: the binder is dereferenced only after its null check, so a
        // missing binder leads to the warning instead of an exception.
        if (serviceBound
                && serviceBinder != null
                && serviceBinder.service.core.logWriter != null) {
            result = Unit.INSTANCE;
        } else {
            result = null;
        }

        // A non-null Unit only marks that all three conditions held.
        Unit it = result;
        if (it != null) {
            // requireActivity throws IllegalStateException if the fragment is not attached to an
            // activity.
            FragmentActivity activity = fragment.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
            FragmentActivityExtKt.navigateToEmailSupportFragment(activity);
        } else {
            Debugger.w("ACF", "service not bound, cannot nav to email support");
        }
    }
}
