/*
 * Callback contract with four notifications: the selected tab index, a changed drawer menu list,
 * updated pager state, and an updated tab-item map keyed by integer.
 */
package app.drawer.dsl;

import java.util.List;
import java.util.Map;

import app.chat.swipe.ViewPagerState;

public interface NavigationListener {
    void onTabSelected(int currentTabSelected);
    void onDrawerMenusChanged(List<DrawerTabMenu> drawerDsl);
    void onTabUpdated(ViewPagerState viewPagerState);
    void onMenusUpdated(Map<Integer, TabItem> menuMap);
}
