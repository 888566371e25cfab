/*
 * Value type for one drawer entry: a visibility flag, three integer ids and a tab position. All
 * five fields take part in equals, hashCode and toString.
 */
package app.drawer.dsl;

public final class DrawerTabMenu {
    public final boolean show;
    public final int menuId;
    public final int menuTitle;
    public final int menuIcon;
    /**
     * The only field that can be reassigned after construction.
     */
    public int tabPosition;

    public DrawerTabMenu(boolean show, int menuId, int menuTitle, int menuIcon, int tabPosition) {
        this.show = show;
        this.menuId = menuId;
        this.menuTitle = menuTitle;
        this.menuIcon = menuIcon;
        this.tabPosition = tabPosition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof DrawerTabMenu) && this.show == ((DrawerTabMenu) obj).show && this.menuId == ((DrawerTabMenu) obj).menuId && this.menuTitle == ((DrawerTabMenu) obj).menuTitle && this.menuIcon == ((DrawerTabMenu) obj).menuIcon && this.tabPosition == ((DrawerTabMenu) obj).tabPosition;
        }
        return true;
    }

    @Override
    public int hashCode() {
        boolean showValue = this.show;
        int result = 0;
        // show counts as 1 when true and 0 when false in the hash.
        if (showValue) {
            result = 1;
        }
        // Example: show true, ids 1, 2, 3 and tab 0 give ((((1*31+1)*31+2)*31+3)*31)+0 = 955327.
        return (((((((result * 31) + this.menuId) * 31) + this.menuTitle) * 31) + this.menuIcon) * 31) + this.tabPosition;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DrawerTabMenu(show=").append(this.show).append(", menuId=").append(this.menuId).append(", menuTitle=").append(this.menuTitle).append(", menuIcon=").append(this.menuIcon).append(", tabPosition=");
        sb.append(this.tabPosition);
        sb.append(")");
        return sb.toString();
    }
}
