/*
 * An immutable options menu entry made of a group id, an item id, an order, a title value and a
 * show flag. Equality and hashing use all five fields.
 */
package app.options.menu;

public final class OptionsMenuItem {
    public final int groupId;
    public final int id;
    public final int order;
    public final int title;
    public final boolean show;

    public OptionsMenuItem(int groupId, int id, int order, int title, boolean show) {
        this.groupId = groupId;
        this.id = id;
        this.order = order;
        this.title = title;
        this.show = show;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof OptionsMenuItem) {
                OptionsMenuItem oOptionsMenuItem = (OptionsMenuItem) other;
                // Two items are equal only when all five fields match; there are no reference
                // fields, so no null checks are needed.
                if ((this.groupId == oOptionsMenuItem.groupId) && (this.id == oOptionsMenuItem.id) && (this.order == oOptionsMenuItem.order) && (this.title == oOptionsMenuItem.title) && this.show == oOptionsMenuItem.show) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // The same 31-multiplier chain as other value types, with show adding 1 or 0. For example,
        // groupId 0, id 1, order 0, title 2 and show true give 1, then 31, then 963, then 29853 +
        // 1 = 29854.
        int res = (((((((this.groupId * 31) + this.id) * 31) + this.order) * 31) + this.title) * 31) + (this.show ? 1 : 0);
        return res;
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The text begins with the label ESChatOptionsMenu rather than the class name, so log
        // output shows entries under that label.
        sb.append("ESChatOptionsMenu(groupId=");
        sb.append(this.groupId);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", order=");
        sb.append(this.order);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", show=");
        sb.append(this.show);
        sb.append(")");
        return sb.toString();
    }
}
