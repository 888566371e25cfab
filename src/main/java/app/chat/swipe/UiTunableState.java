/*
 * Immutable pair of UI flags with value equality, hashing and text.
 */
package app.chat.swipe;

public final class UiTunableState {

    public final boolean showEmgBtn;
    public final boolean disablePttBtn;

    public UiTunableState(boolean showEmgBtn, boolean disablePttBtn) {
        this.showEmgBtn = showEmgBtn;
        this.disablePttBtn = disablePttBtn;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof UiTunableState) {
                UiTunableState other = (UiTunableState) o;
                if (showEmgBtn == other.showEmgBtn && disablePttBtn == other.disablePttBtn) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only four hashes are possible: 0 when both flags are false, 1 with only disablePttBtn,
        // 31 with only showEmgBtn, and 32 with both.
        return (showEmgBtn ? 1 : 0) * 31 + (disablePttBtn ? 1 : 0);
    }

    @Override
    public String toString() {
        return "UiTunableState(showEmgBtn=" + showEmgBtn + ", disablePttBtn=" + disablePttBtn + ")";
    }
}
