/*
 * Collects context menu items. Each addMenu call runs the given block on a fresh builder and
 * appends an item made from what the block set, so items keep call order.
 */
package app.presenter.menu.contextmenu;

import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Convenience builder class for creating the menu list.
 */
public final class ContextMenuList {
		public final List<ESChatContextMenu> items = new ArrayList<>();

		public final void addMenu(Function1<? super ESChatContextMenuBuilder, Unit> block) {
				ESChatContextMenuBuilder menuBuilder = new ESChatContextMenuBuilder();
				// The builder's values are read only after the block has run; its enabled flag
				// becomes the item's show flag, which the menu presenters filter on.
				block.invoke(menuBuilder);
				// group id and order are always 0
				items.add(new ESChatContextMenu(0, menuBuilder.getItemId(), 0, menuBuilder.getTitleResId(), menuBuilder.getEnabled(), menuBuilder.getAction()));
		}
}
