/*
 * Mutable holder for a tab layout's visibility, width, height and scroll offsets. Every field
 * starts as false or 0 until set, and nothing validates or links them, so a negative size is
 * stored as given.
 */
package app.drawer.dsl;

public final class TabLayoutState {
    public boolean visible;

    public int width;

    public int height;

    public int scrollX;

    public int scrollY;

    public final boolean getVisible() {
        return visible;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int value) {
        width = value;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int value) {
        height = value;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final void setScrollX(int value) {
        scrollX = value;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setScrollY(int value) {
        scrollY = value;
    }
}
