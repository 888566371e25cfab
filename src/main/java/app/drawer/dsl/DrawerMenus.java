/*
 * Value wrapper around a list of drawer tab menus, with equality based on the list.
 */
package app.drawer.dsl;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DrawerMenus {
    public final List<DrawerTabMenu> menuDrawers;

    public DrawerMenus(List<DrawerTabMenu> menuDrawers) {
        this.menuDrawers = menuDrawers;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Identity is checked first. Otherwise it is equal only to another DrawerMenus whose
            // list is also null or equal element by element.
            return (obj instanceof DrawerMenus) && Intrinsics.areEqual(this.menuDrawers, ((DrawerMenus) obj).menuDrawers);
        }
        return true;
    }

    @Override
    public int hashCode() {
        List<DrawerTabMenu> list = this.menuDrawers;
        // A null list hashes to 0, consistent with equals treating two null lists as equal.
        if (list != null) {
            return list.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DrawerMenus(menuDrawers=");
        sb.append(this.menuDrawers);
        sb.append(")");
        return sb.toString();
    }
}
