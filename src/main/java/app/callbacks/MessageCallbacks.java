package app.callbacks;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

/**
 * Holder for the message listener interface.
 */
public interface MessageCallbacks {

    public interface MessageListener {
        void onMessage(Message msg);

        void onStatusUpdates(MessageStatusMetaData[]  status);

        void onDeliveryStatus(MessageDeliveryStatus status);

        /**
         * A page of the message list with the server's total and unopened counts; hasMore tells
         * whether further pages follow.
         */
        void onMessagesLoaded( int total, int unopened, boolean hasMore,
                               MessageMetaData[] messages);

        void onCallStatus(int success, int code);

        void onCallError(int code, String info);

        /**
         * Gives the time of a message by id, along with a contact id.
         */
        void onMessageTimestamp(int id, long time, int nContactId);
    }

}
