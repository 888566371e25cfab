/*
 * Calls TabFragment.refreshTabs whenever an InCallScreenState is emitted. The state's contents are
 * never read, so every emission triggers a refresh.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;
import app.call.events.InCallScreenState;

public final class TabUpdateObserver<T> implements Observer<InCallScreenState> {

  public final TabFragment fragment;

  @Override
  public final void onChanged(InCallScreenState ignored) {
    TabFragment.refreshTabs(fragment);
  }

  public TabUpdateObserver(TabFragment tabFragment) {
    this.fragment = tabFragment;
  }
}
