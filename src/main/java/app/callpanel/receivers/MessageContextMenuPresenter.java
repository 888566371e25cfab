/*
 * Fills a context menu with the message menu items that the builder marks as shown for the given
 * message, putting them in menu group 3 with order 0 in the builder's order.
 */
package app.callpanel.receivers;

import android.view.ContextMenu;

import app.chat.ESChatMessageMetaData;
import app.presenter.menu.contextmenu.ESChatContextMenu;

import com.milalia.eptt.android.contextmenus.MessageContextMenuKt;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Common code for the message context menu.
 *
 */
public final class MessageContextMenuPresenter {
	public MessageActionListener menuListener;

	public final void addMessageMenuItems(ContextMenu menu, ESChatMessageMetaData data) {

		// Hidden items are filtered out before anything is added, so a message with no shown items
		// adds nothing.
		final List<ESChatContextMenu> itemList = MessageContextMenuKt.messageContextMenu.invoke(data).menus.stream()
				.filter(item -> item.show)
				.collect(Collectors.toList());

		for (ESChatContextMenu item :itemList) {
			menu.add(3, item.id, 0, item.title);
		}
	}
}
