/*
 * Collects options menu items in insertion order. Each addItem call lets a caller block fill in a
 * fresh MenuItemBuilder.
 */
package app.options.menu;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OptionsMenuBuilder {
    public final List<OptionsMenuItem> menus = new ArrayList<>();

    public final void addItem(Function1<? super MenuItemBuilder, Unit> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        List<OptionsMenuItem> list = this.menus;
        MenuItemBuilder menuItemBuilder = new MenuItemBuilder();
        block.invoke(menuItemBuilder);
        // The builder's values are read once, after the block returns, so later changes to that
        // builder do not affect the item. groupId and order are always 0.
        list.add(new OptionsMenuItem(0, menuItemBuilder.id, 0, menuItemBuilder.title, menuItemBuilder.show));
    }
}
