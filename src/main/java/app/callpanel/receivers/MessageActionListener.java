package app.callpanel.receivers;

import app.chat.ESChatMessageMetaData;

public interface MessageActionListener {
	void onMessageOpen(ESChatMessageMetaData message);
	/**
	 * The action id is the menu item id added to the context menu.
	 */
	void onMessageAction(ESChatMessageMetaData msgData, int actionItemId);
}
