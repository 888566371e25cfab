package app.callpanel.receivers;

import app.chat.ChatMessageMetaData;

public interface MessageActionListener {
	void onMessageOpen(ChatMessageMetaData message);
	/**
	 * The action id is the menu item id added to the context menu.
	 */
	void onMessageAction(ChatMessageMetaData msgData, int actionItemId);
}
