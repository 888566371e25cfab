/*
 * Handles menu item clicks for a PTT button setting fragment. Kind 0 scans for buttons, 1 forgets
 * them and 2 opens the system Bluetooth settings. Each returns true to mark the click as consumed.
 */
package unnamed;

import android.content.Intent;
import android.view.MenuItem;

import com.milalia.eptt.android.fragment.PTTButtonSettingFragment;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    public final int kind;
    public final Object owner;

    public MenuItemClickListener(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final boolean onMenuItemClick(final MenuItem menuItem) {
        final int kind = this.kind;
        if (kind == 0) {
            ((PTTButtonSettingFragment)this.owner).scanForButtons();
            return true;
        }
        if (kind == 1) {
            ((PTTButtonSettingFragment)this.owner).forgetButtons();
            return true;
        }
        if (kind == 2) {
            final PTTButtonSettingFragment pttButtonSettingFragment = (PTTButtonSettingFragment)this.owner;
            final Intent intent = new Intent();
            // Opens the system screen through the standard settings action string, with no extras.
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            pttButtonSettingFragment.startActivity(intent);
            return true;
        }
        // Kinds other than 0, 1 and 2 throw NullPointerException.
        throw null;
    }
}
