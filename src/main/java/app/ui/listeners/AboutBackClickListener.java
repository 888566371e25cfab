/*
 * On a click, pops the current fragment from the about screen's host activity and navigates back,
 * passing false.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.AboutFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

public final class AboutBackClickListener implements View.OnClickListener {
    public final AboutFragment fragment;
    @Override
    public final void onClick(View view) {
        // requireActivity throws if the fragment is not attached to an activity, so the click must
        // arrive while it is shown.
        androidx.fragment.app.FragmentActivity activity = this.fragment.requireActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        FragmentActivityExtKt.popFragmentAndNavBack(activity, false);
    }

    public AboutBackClickListener(AboutFragment fragment) {
        this.fragment = fragment;
    }
}
