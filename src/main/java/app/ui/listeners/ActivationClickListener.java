/*
 * Click handler that sends the user from the activation screen to the email support screen,
 * reaching the host activity through the activation fragment it was built with.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import androidx.fragment.app.FragmentActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ActivationClickListener implements View.OnClickListener {
    public final ActivationFragment fragment;

    public ActivationClickListener(ActivationFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // requireActivity() throws if the fragment is not attached to an activity, so the click is
        // expected only while the fragment is on screen.
        FragmentActivity activity = this.fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        FragmentActivityExtKt.navigateToEmailSupportFragment(activity);
    }
}
