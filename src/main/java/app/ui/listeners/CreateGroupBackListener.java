/*
 * Handles back on the create-group screen by popping the current fragment through the hosting
 * activity. It then tells the shared PTT activity view model to select tab 1, so the tab change
 * follows the navigation request.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.CreateGroupFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import androidx.fragment.app.FragmentActivity;
import kotlin.jvm.internal.Intrinsics;

public final class CreateGroupBackListener implements View.OnClickListener {

  public final CreateGroupFragment fragment;

  @Override
  public final void onClick(View view) {
    // requireActivity throws if the fragment is not attached to an activity.
    FragmentActivity requireActivity = this.fragment.requireActivity();
    Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
    FragmentActivityExtKt.popFragmentAndNavBack(requireActivity, false);
    this.fragment.getPttActivityViewModel().selectTab(1);
  }

  public CreateGroupBackListener(CreateGroupFragment createGroupFragment) {
    this.fragment = createGroupFragment;
  }
}
