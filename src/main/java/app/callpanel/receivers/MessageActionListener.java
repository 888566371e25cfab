package app.callpanel.receivers;

import app.chat.ESChatMessageMetaData;

public interface MessageActionListener {
	void markAsRead(ESChatMessageMetaData message);
	/**
	 * The position is the message's row in the list.
	 */
	void deleteMessageItem(ESChatMessageMetaData msgData, int position);
}
