/*
 * Passes each show-all button state from the map view model to the buttons fragment's static
 * updateShowAllButton, which takes the fragment instance as its first argument.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapButtonsFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

public final class ShowAllButtonObserver<T> implements Observer<MapViewModel.Listener.ShowAllButtonStateEnum> {
    public final MapButtonsFragment fragment;

    public ShowAllButtonObserver(MapButtonsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapViewModel.Listener.ShowAllButtonStateEnum showAllButtonState) {
        MapButtonsFragment.updateShowAllButton(fragment, showAllButtonState);
    }
}
