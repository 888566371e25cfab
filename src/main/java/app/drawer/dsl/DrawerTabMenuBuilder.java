/*
 * No logic or checks; each field starts at false or 0 until the block assigns it.
 */
package app.drawer.dsl;

/**
 * Mutable fields filled by an addDrawerMenu block; DrawerMenuBuilder copies them into a
 * DrawerTabMenu.
 */
public final class DrawerTabMenuBuilder {
    public boolean show;
    public int menuId;
    public int menuTitle;
    public int menuIcon;
    public int tabPosition;
}
