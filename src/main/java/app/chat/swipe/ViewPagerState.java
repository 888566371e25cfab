/*
 * Holds the view pager state: default tab, config-change flag, fragment map and current position.
 * A mask constructor replaces chosen arguments with defaults, and the no-argument constructor uses
 * it with all defaults.
 */
package app.chat.swipe;

import app.drawer.dsl.FragmentItem;

import java.util.Collections;
import java.util.Map;

public final class ViewPagerState {

    /**
     * The only field that can change after construction, so equals and hashCode change with it.
     */
    public int defaultTab;
    public final boolean configChange;
    public final Map<Integer, FragmentItem> fragmentConfig;
    public final int currentPosition;

    public ViewPagerState(int defaultTab, boolean configChange, Map<Integer, FragmentItem> fragmentConfig,
            int currentPosition) {
        this.defaultTab = defaultTab;
        this.configChange = configChange;
        this.fragmentConfig = fragmentConfig;
        this.currentPosition = currentPosition;
    }

    // bits of mask select which arguments take their default values
    public ViewPagerState(int defaultTab, boolean configChange, Map<Integer, FragmentItem> fragmentConfig,
            int currentPosition, int mask) {
        // Mask bit 1 sets defaultTab to 0, bit 2 sets configChange to false, bit 4 sets an empty
        // map and bit 8 sets currentPosition to -1. Mask 5, for example, resets only the tab and
        // the map.
        this((mask & 1) != 0 ? 0 : defaultTab,
                (mask & 2) != 0 ? false : configChange,
                (mask & 4) != 0 ? Collections.<Integer, FragmentItem>emptyMap() : fragmentConfig,
                (mask & 8) != 0 ? -1 : currentPosition);
    }

    public ViewPagerState() {
        // Mask 15 replaces all four arguments, so the passed null map and position 0 are ignored.
        // The result is (0, false, empty map, -1).
        this(0, false, null, 0, 15);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ViewPagerState) {
                ViewPagerState other = (ViewPagerState) o;
                if (defaultTab == other.defaultTab && configChange == other.configChange
                        && (fragmentConfig == null ? other.fragmentConfig == null : fragmentConfig.equals(other.fragmentConfig))
                        && currentPosition == other.currentPosition) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with factor 31. A null map adds 0, and the empty
        // map adds its own hash, which is also 0.
        int result = defaultTab * 31;
        result = (result + (configChange ? 1 : 0)) * 31;
        return (result + (fragmentConfig != null ? fragmentConfig.hashCode() : 0)) * 31 + currentPosition;
    }

    @Override
    public String toString() {
        return "ViewPagerState(defaultTab=" + defaultTab + ", configChange=" + configChange
                + ", fragmentConfig=" + fragmentConfig + ", currentPosition=" + currentPosition + ")";
    }
}
