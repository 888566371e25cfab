/*
 * Mirrors each DrawerViewState onto the tab screen's drawer. The settings and sign-out menu items
 * are shown or hidden, and the do-not-disturb, duty and location switches are set from their
 * matching flags.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.TabFragment;
import app.chat.swipe.DrawerViewState;
import app.drawer.dsl.ViewUtils;

public final class TabSwitchesObserver<T> implements Observer<DrawerViewState> {

  public final TabFragment fragment;

  @Override
  public final void onChanged(DrawerViewState drawerViewState) {
    // Each flag drives one control; for example, deactivateClient false hides the sign-out item.
    TabFragment.getMenuItem(this.fragment, R.id.nav_settings).setVisible(drawerViewState.drawerSettings);
    TabFragment.getMenuItem(this.fragment, R.id.nav_sign_out).setVisible(drawerViewState.deactivateClient);
    ViewUtils.setState(fragment.findViewById(R.id.dndSwitch), drawerViewState.drawerDnd);
    ViewUtils.setState(fragment.findViewById(R.id.dutySwitch), drawerViewState.dutyMode);
    ViewUtils.setState(fragment.findViewById(R.id.locationSwitch), drawerViewState.allowLocation);
  }

  public TabSwitchesObserver(TabFragment tabFragment) {
    this.fragment = tabFragment;
  }
}
