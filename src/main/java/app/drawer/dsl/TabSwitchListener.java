/*
 * Single callback reporting a tab change by its integer position.
 */
package app.drawer.dsl;

public interface TabSwitchListener {
    void onTabChanged(int tabPos);
}
