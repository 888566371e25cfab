/*
 * Handles back on the email support screen by popping the current fragment from the hosting
 * activity and navigating back, with the same false argument the create-group back handler passes.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.EmailSupportFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import androidx.fragment.app.FragmentActivity;
import kotlin.jvm.internal.Intrinsics;

public final class EmailSupportBackListener implements View.OnClickListener {

    public final EmailSupportFragment fragment;

    @Override
    public final void onClick(View view) {
        // requireActivity throws if the fragment is not attached to an activity.
        FragmentActivity requireActivity = fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
        FragmentActivityExtKt.popFragmentAndNavBack(requireActivity, false);
    }

    public EmailSupportBackListener(EmailSupportFragment emailSupportFragment) {
        this.fragment = emailSupportFragment;
    }
}
