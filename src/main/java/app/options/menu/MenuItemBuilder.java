/*
 * A mutable draft that an addItem block fills in; show starts as true.
 */
package app.options.menu;

public final class MenuItemBuilder {
    public int id;
    public int title;
    public boolean show = true;
}
