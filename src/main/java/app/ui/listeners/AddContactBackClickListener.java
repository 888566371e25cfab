/*
 * On a back click, first selects tab 1 in the activity view model, then pops the fragment and
 * navigates back, passing false.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.AddContactToGroupFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

public final class AddContactBackClickListener implements View.OnClickListener {
    public final AddContactToGroupFragment fragment;
    @Override
    public final void onClick(View view) {
        // The tab is chosen before the pop. requireActivity below throws if the fragment is
        // already detached.
        this.fragment.getPttActivityViewModel().selectTab(1);
        androidx.fragment.app.FragmentActivity activity = this.fragment.requireActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        FragmentActivityExtKt.popFragmentAndNavBack(activity, false);
    }

    public AddContactBackClickListener(AddContactToGroupFragment fragment) {
        this.fragment = fragment;
    }
}
