package app.chat.adapter;

import app.chat.ESChatMessageMetaData;

/**
 * Receives clicks on rows of the message list.
 */
@SuppressWarnings({"LocalVariableName"})
public interface MessageListListener {
    // The adapter calls this only for rows whose message is non-null.
    void onMessageClick(final ESChatMessageMetaData message);
}
