/*
 * Logs each enable state from the activation view model and sets the fragment's allowActivation
 * flag to true when that state has enable set.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.viewmodel.ActivationViewModel;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.jcommon.Debugger;

public final class ActivationStateObserver<T> implements Observer<ActivationViewModel.EnableState> {
    public final ActivationFragment fragment;

    public ActivationStateObserver(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(ActivationViewModel.EnableState enableState) {
        Debugger.i("ACF", "activateButtonEnabled enabled=" + enableState.enable + " initState=" + enableState.initState);
        // A false enable leaves allowActivation as it was, so this observer never sets it back to
        // false.
        if (enableState.enable) {
            fragment.allowActivation = true;
        }
    }
}
