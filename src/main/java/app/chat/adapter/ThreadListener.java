package app.chat.adapter;

import app.base.RecordState;

/**
 * Callbacks for an action on a contact record with its uid, and for search text.
 */
public interface ThreadListener {
    @SuppressWarnings("LocalVariableName")
    void onContactAction(final RecordState contactName, final int uid);

	void onSearchText(final String text);

}
