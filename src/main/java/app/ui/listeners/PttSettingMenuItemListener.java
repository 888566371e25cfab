package app.ui.listeners;

import android.view.MenuItem;

import com.milalia.eptt.android.fragment.PTTButtonSettingFragment;
import com.milalia.eptt.android.fragment.PTTButtonSettingFragment$setupMenuActions$$inlined$apply$lambda$4;

/**
 * Toggles the bonded-device filter, redraws the list, then runs the menu action.
 */
public final class PttSettingMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final PTTButtonSettingFragment$setupMenuActions$$inlined$apply$lambda$4 menuAction;
    public final PTTButtonSettingFragment fragment;
    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        // The flag flips before showBondedDevices so the redraw uses the new value.
        this.fragment.bondedFilterActive = !this.fragment.bondedFilterActive;
        PTTButtonSettingFragment.showBondedDevices$default(this.fragment, false, 1);
        this.menuAction.invoke_2();
        return true;
    }

    public PttSettingMenuItemListener(PTTButtonSettingFragment$setupMenuActions$$inlined$apply$lambda$4 menuAction, PTTButtonSettingFragment fragment) {
        this.menuAction = menuAction;
        this.fragment = fragment;
    }
}
