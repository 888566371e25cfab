package app.chat.adapter;

import app.base.RecordState;

/**
 * Callbacks of a conversation's rows: a message of the conversation was opened (with the number of
 * its unopened messages left), and a message's image was tapped.
 */
public interface ThreadListener {
    @SuppressWarnings("LocalVariableName")
    void onMessageOpened(final RecordState contextInfo, final int unopened);

	void onMessageClicked(final String image);

}
