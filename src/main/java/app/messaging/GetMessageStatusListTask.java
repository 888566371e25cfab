/*
 * Queued event that requests the message status list; ResponseHandler.onData hands the reply's
 * statuses to the listener's onStatusUpdates.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.MessageStatusListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class GetMessageStatusListTask extends EventQueue.Event {

    public final MessageManager manager;

    public GetMessageStatusListTask(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void process() {
        // Unlike other tasks this checks only statusListReady, not connected or ready; the flag
        // is set when messaging is pointed at the server (CallManager.updateMessaging).
        if (!manager.statusListReady) {
            // Reports code 33 and sends nothing while the flag is false.
            manager.callback.onCallError(33, "getMessageStatusList");
            return;
        }

        // The request is packed with the session's transaction nonce as a hex string, like the
        // other message requests.
        WebserviceRequest request = new WebserviceRequest(new MessageStatusListRequest(), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data);
        // Id 6 routes the parsed reply to onStatusUpdates in ResponseHandler.onData.
        pr.transactionId = 6;
        manager.transport.submit(pr);
    }

}
