/*
 * Queued event that validates an outgoing message and then submits it. It needs a connection and
 * readiness, a target group or a valid uid list, some text or image content, and a combined size
 * within the limit. Each failed check reports an error instead of sending anything.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.webservice.SendMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.AppLog;
import transaction.processor.TransactionProcessor;

public class SendMessageTask extends EventQueue.Event {
    public final OutgoingMessage message;
    public final MessageManager manager;

    public SendMessageTask(MessageManager manager, OutgoingMessage message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void process() {

        if (!manager.connected) {
            manager.callback.onCallError(49, "Messaging");
            return;
        }
        if (!manager.ready) {
            manager.callback.onCallError(33, "sendMessage");
            return;
        }

        boolean ok;

        // Check if group id was specified
        ok = message.toGid > 0;

        // If not, check the contact list
        if (!ok) {
            if (message.toUids != null) {
                // Valid if fewer than max number of receivers and no uids less than 1
                ok = (message.toUids.length < 128);
                // Stops at the first uid of 0 or less. An empty array passes this loop, so an
                // empty list with content passes the target check.
                for (int i = 0; i < message.toUids.length && ok; i++)
                    ok = message.toUids[i] > 0;
            }
        }
        // Valid only if it has some text or image
        ok = ok && (message.text != null || message.image != null);

        // For example, toGid 0 with toUids null and text set fails here, because no target was
        // found.
        if (!ok) {
            manager.callback.onCallError(59,
                    "sendMessage: no valid group or contacts to send to, or no content included");
            return;
        }

        // Check if message is small enough
        int msgLength = 0;
        // Sizes are measured with getBytes() in the platform default charset, so the same text can
        // measure differently on different platforms.
        if (message.text != null)
            msgLength += message.text.getBytes().length;
        if (message.image != null)
            msgLength += message.image.getBytes().length;
        // The limit applies to text and image together: 10223616 bytes passes and 10223617 fails.
        if (msgLength > 10223616) {
            manager.callback.onCallError(59,
                    "sendMessage: message length exceeds maximum: " + msgLength);
            return;
        }

        AppLog.debug0(8, "MMv2: sendMessage");

        WebserviceRequest request = new WebserviceRequest(new SendMessageRequest(manager.session, message), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        // Built without a message id. With id 2, a success reports the parsed mid through
        // onMessageTimestamp, and a failure reports message id -1.
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data);
        pr.transactionId = 2;
        manager.transport.submit(pr);
    }

}
