package app.chat.swipe;

import com.milalia.eptt.android.model.ESChatChannel;

/**
 * Interface definition for a callback to be invoked when a channel swipe (to the left) is performed.
 *
 */
public interface ChannelSwipeListener {

    /**
     * Called when a channel swipe (to the left) is performed.
     *
     * @param entry The model info for the selected channel.
     */
    void onChannelSwiped(ESChatChannel entry);
}
