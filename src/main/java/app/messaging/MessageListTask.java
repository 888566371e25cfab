/*
 * Queued event that requests the message list for a message id. ResponseHandler.onData turns the
 * reply into MessageMetaData entries, which it passes to onMessagesLoaded along with the totals.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.MessageListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

import java.util.Date;

public class MessageListTask extends EventQueue.Event {
    public final MessageManager manager;
    public final long messageId;

    public MessageListTask(MessageManager manager, long messageId, Date timestamp) {
        this.manager = manager;
        this.messageId = messageId;
    }

    @Override
    public void process() {
        if (!manager.connected) {
            manager.callback.onCallError(49, "Messaging");
            return;
        }
        if (!manager.ready) {
            manager.callback.onCallError(33, "getMessageList");
            return;
        }
        // This uses the same range rule as the other tasks: a negative id or an id above
        // 0x7fffffff gets code 59, so the int cast cannot wrap.
        if (messageId < 0 || messageId > 0x7fffffff) {
            manager.callback.onCallError(59, "Invalid mid");
            return;
        }
        WebserviceRequest request = new WebserviceRequest(new MessageListRequest((int) messageId, null), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        // The request is built without the id, so a failure for this request is reported with
        // message id -1.
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data);
        // Id 0 selects the list branch in ResponseHandler.onData.
        pr.transactionId = 0;
        manager.transport.submit(pr);
    }
}
