/*
 * Wraps a non-null list of options menu items with value semantics. Two menus are equal when their
 * lists are equal element by element and in the same order, and hashCode and toString delegate to
 * the list.
 */
package app.options.menu;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OptionsMenu {
    public final List<OptionsMenuItem> menus;

    public OptionsMenu(List<OptionsMenuItem> menus) {
        Intrinsics.checkNotNullParameter(menus, "menus");
        this.menus = menus;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof OptionsMenu) {
                OptionsMenu oOptionsMenu = (OptionsMenu) other;
                // List equality is order-sensitive, so the same items in a different order make
                // two menus unequal.
                if (Intrinsics.areEqual(this.menus, oOptionsMenu.menus)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        List<OptionsMenuItem> menus = this.menus;
        return menus != null ? menus.hashCode() : 0;
    }

    @Override // java.lang.Object
    public String toString() {
        return "OptionsMenu(menus=" + this.menus + ")";
    }
}
