/*
 * On a click, pops the current fragment from the tester screen's host activity and navigates back,
 * passing false.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

public final class ActBackClickListener implements View.OnClickListener {
    public final ActFragment fragment;
    @Override
    public final void onClick(View view) {
        // requireActivity throws if the fragment is detached, so this click is only valid while
        // the fragment is attached.
        androidx.fragment.app.FragmentActivity activity = this.fragment.requireActivity();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        FragmentActivityExtKt.popFragmentAndNavBack(activity, false);
    }

    public ActBackClickListener(ActFragment fragment) {
        this.fragment = fragment;
    }
}
