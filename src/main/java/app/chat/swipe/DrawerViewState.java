/*
 * Immutable value holder for five drawer flags, with equality, hashing and text built from all
 * five.
 */
package app.chat.swipe;

public final class DrawerViewState {

    public final boolean drawerDnd;
    public final boolean drawerSettings;
    public final boolean deactivateClient;
    public final boolean dutyMode;
    public final boolean allowLocation;

    public DrawerViewState(
            boolean drawerDnd,
            boolean drawerSettings,
            boolean deactivateClient,
            boolean dutyMode,
            boolean allowLocation
    ) {
        this.drawerDnd = drawerDnd;
        this.drawerSettings = drawerSettings;
        this.deactivateClient = deactivateClient;
        this.dutyMode = dutyMode;
        this.allowLocation = allowLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof DrawerViewState) {
                DrawerViewState other = (DrawerViewState) o;
                if (drawerDnd == other.drawerDnd && drawerSettings == other.drawerSettings
                        && deactivateClient == other.deactivateClient && dutyMode == other.dutyMode
                        && allowLocation == other.allowLocation) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each flag adds 0 or 1, and the running total is multiplied by 31 between flags. Only
        // allowLocation true gives 1, and only drawerDnd true gives 31 to the fourth power,
        // 923521.
        int result = drawerDnd ? 1 : 0;
        result = result * 31 + (drawerSettings ? 1 : 0);
        result = result * 31 + (deactivateClient ? 1 : 0);
        result = result * 31 + (dutyMode ? 1 : 0);
        return result * 31 + (allowLocation ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DrawerViewState(drawerDnd=" + drawerDnd + ", drawerSettings=" + drawerSettings
                + ", deactivateClient=" + deactivateClient + ", dutyMode=" + dutyMode
                + ", allowLocation=" + allowLocation + ")";
    }
}
