/*
 * Rebuilds the first navigation menu group from each emitted list of drawer tab menus, then
 * invalidates the navigation view so it redraws.
 */
package app.ui.listeners;

import android.view.Menu;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import app.drawer.dsl.DrawerTabMenu;
import com.milalia.eptt.android.fragment.TabFragment;

import java.util.Iterator;
import java.util.List;

public final class TabMenuObserver<T> implements Observer<List<? extends DrawerTabMenu>> {
    public final TabFragment fragment;
    public final Menu menu;

    public TabMenuObserver(TabFragment fragment, Menu menu) {
        this.fragment = fragment;
        this.menu = menu;
    }

    @Override
    public void onChanged(List<? extends DrawerTabMenu> menuItems) {
        // Removing the whole group first stops items from piling up across repeated emissions; an
        // empty list leaves the group empty.
        menu.removeGroup(R.id.nav_first_group);

        Iterator iterator = menuItems.iterator();

        while (iterator.hasNext()) {
            DrawerTabMenu item = (DrawerTabMenu) iterator.next();
            // tabPosition is passed as the menu order value, so items are ordered by it rather
            // than by their position in the list.
            menu.add(R.id.nav_first_group, item.menuId, item.tabPosition,
                    item.menuTitle).setIcon(item.menuIcon);
        }
        TabFragment.getTabBinder(fragment).navigationView.invalidate();
    }
}
