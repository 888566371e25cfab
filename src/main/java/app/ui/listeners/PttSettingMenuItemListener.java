/*
 * Flips the bonded-device filter on each menu click, reloads the device list under the new filter,
 * and then runs the supplied action.
 */
package app.ui.listeners;

import android.view.MenuItem;

import com.milalia.eptt.android.fragment.PTTButtonSettingFragment;
import kotlin.jvm.functions.Function0;

public final class PttSettingMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final Function0 menuAction;
    public final PTTButtonSettingFragment fragment;
    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        this.fragment.bondedFilterActive = !this.fragment.bondedFilterActive;
        this.fragment.showBondedDevices();
        // The supplied action runs only after the list has been reloaded under the new filter
        // state.
        this.menuAction.invoke();
        // Returning true marks the click as handled, so it is not passed on to other handlers.
        return true;
    }

    public PttSettingMenuItemListener(Function0 menuAction, PTTButtonSettingFragment fragment) {
        this.menuAction = menuAction;
        this.fragment = fragment;
    }
}
