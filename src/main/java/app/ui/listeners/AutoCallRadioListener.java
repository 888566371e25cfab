/*
 * Maps the checked button of the auto-call radio group to a ModeType and sets it as the active
 * mode on the act fragment's view model.
 */
package app.ui.listeners;

import android.widget.RadioGroup;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.util.datastructures.ModeType;

/**
 * RadioListener.
 */
public final class AutoCallRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ActFragment fragment;

    public AutoCallRadioListener(ActFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each of the four button ids selects one mode. Any other id leaves the mode unchanged,
        // including -1, which RadioGroup passes when its check is cleared.
        if (checkedId == R.id.auto_call_radio_default) {
            fragment.getVm().setActiveMode(ModeType.DEFAULT);
        } else if (checkedId == R.id.auto_call_radio_history) {
            fragment.getVm().setActiveMode(ModeType.HISTORY);
        } else if (checkedId == R.id.auto_call_radio_recording) {
            fragment.getVm().setActiveMode(ModeType.RECORDING);
        } else if (checkedId == R.id.auto_call_radio_custom) {
            fragment.getVm().setActiveMode(ModeType.CUSTOM);
        }
    }
}
