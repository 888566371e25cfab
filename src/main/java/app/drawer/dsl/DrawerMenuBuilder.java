/*
 * Collects drawer menu entries. Each addDrawerMenu call runs the block against a new
 * DrawerTabMenuBuilder, then copies its five fields into a DrawerTabMenu appended in call order.
 */
package app.drawer.dsl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DrawerMenuBuilder {

    public final List<DrawerTabMenu> drawerMenus = new ArrayList();

    public final void addDrawerMenu(Function1<? super DrawerTabMenuBuilder, Unit> block) {
        List<DrawerTabMenu> list = this.drawerMenus;
        DrawerTabMenuBuilder builder = new DrawerTabMenuBuilder();
        block.invoke(builder);
        // Fields are read after the block returns, so only their final values are kept.
        list.add(new DrawerTabMenu(builder.show, builder.menuId, builder.menuTitle, builder.menuIcon, builder.tabPosition));
    }
}
