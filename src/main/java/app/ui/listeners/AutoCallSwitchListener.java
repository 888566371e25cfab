/*
 * Applies the auto-call switch to the current mode held by the act fragment's view model, but only
 * when that mode is verified.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.service.ESChatCallManager;

/**
 * Switch listener.
 */
public final class AutoCallSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ActFragment fragment;

    public AutoCallSwitchListener(ActFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // For an unverified mode the toggle is ignored and the switch keeps whatever the user set.
        if (fragment.getVm().getCurrentMode().verified) {
            // A sessionId of Integer.MAX_VALUE forces the switch back off instead of marking the
            // mode. Otherwise checked marks the mode completed with the SPECIFIED_CALL_NUMBER
            // email condition, and unchecked clears it with NONE.
            if (fragment.getVm().getCurrentMode().sessionId != Integer.MAX_VALUE) {
                fragment.getVm().getCurrentMode().completed = checked;
                fragment.getVm().getCurrentMode().setEmailCondition(checked ? ESChatCallManager.AutoCallTesterEmailCondition.SPECIFIED_CALL_NUMBER : ESChatCallManager.AutoCallTesterEmailCondition.NONE);
            } else {
                SwitchCompat switcharoo = fragment.getB().switcharoo;
                switcharoo.setChecked(false);
            }
        }
    }
}
