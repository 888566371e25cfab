/*
 * Runs the messaging requests of a session. Events on the queue check the connected and ready
 * flags, pack a WebserviceRequest carrying the session's transaction nonce, and submit a
 * PendingRequest to the transport. Each PendingRequest carries a transactionId that tells
 * ResponseHandler which reply shape to expect. ResponseHandler then turns the parsed reply, or the
 * failure, into calls on the current MessageListener. The flags, baseUrl and callback are plain
 * shared fields, read at the moment each event runs. Until a listener is assigned, callback points
 * at a NullCallback that ignores everything.
 */
package app.messaging;

import app.callbacks.MessageCallbacks;
import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import app.core.api.ResponseParser;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.webservice.StatusMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

import java.util.Date;

public class MessageManager implements MessageCallbacks {
    /**
     * Refers to the same no-op object that callback starts with.
     */
    public NullCallback defaultCallback;
    public EventQueue taskRunner;
    /**
     * The chained assignment gives callback and defaultCallback the same NullCallback, so callback
     * is not null before a listener is set.
     */
    public MessageListener callback = defaultCallback = new NullCallback();
    public TransactionProcessor transport;
    public ResponseParser serializer;
    public VoicePrivacyManager session;
    /**
     * Requests fail with code 49 while this is false; it starts false.
     */
    public boolean connected = false;
    /**
     * Starts true, unlike the other two flags; while it is false, requests report code 33.
     */
    public boolean ready = true;
    /**
     * GetMessageStatusListTask reads this flag instead of connected and ready.
     */
    public boolean statusListReady = false;
    /**
     * Each PendingRequest reads this when it is built, so a later change does not redirect
     * requests already created.
     */
    public String baseUrl = null;
    public ResponseHandler responseHandler = new ResponseHandler();

    /**
     * Stores the collaborators only; no request is sent, and the flags keep their defaults.
     */
    public MessageManager(EventQueue taskRunner, ResponseParser serializer, VoicePrivacyManager session, TransactionProcessor transport) {
        this.taskRunner = taskRunner;
        this.transport = transport;
        this.serializer = serializer;
        this.session = session;
    }

    /**
     * Queues a status change for one message. The checks and the range test run when the event is
     * processed, so they see the flags as they are at that time.
     */
    public void queueStatusMessage(long messageId, int status) {
        taskRunner.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!connected) {
                    callback.onCallError(49, "Messaging");
                    return;
                }
                if (!ready) {
                    callback.onCallError(33, "statusMessage");
                    return;
                }
                // Keeps messageId within int range for the casts; for example, -1 or 0x80000000 is
                // rejected with code 59.
                if (messageId < 0 || messageId > 0x7fffffff) {
                    callback.onCallError(59, "Invalid mid");
                    return;
                }

                AppLog.debug3(8, "MMv2: statusMessage: mid=", messageId, ", status=", status);

                WebserviceRequest request = new WebserviceRequest(new StatusMessageRequest((int) messageId, status), Helpers.toHexString(((VoicePrivacyManager) session).getTransactionNonce()));
                String data = serializer.packWebserviceRequest(request);
                // Carries the id so a failure can be reported against this message; with id 3, a
                // success goes to onMessageTimestamp(3, mid, 0).
                TransactionProcessor.Transaction pr = new PendingRequest(data, (int) messageId);
                pr.transactionId = 3;
                transport.submit(pr);
            }
        });
    }

    /**
     * Passes a null timestamp; the task checks the flags and the id range later, when it runs.
     */
    public void queueGetMessageList(long messageId) {
        taskRunner.enqueue(new MessageListTask(this, messageId, null));
    }

    /**
     * Single listener for every PendingRequest. onData turns a reply into a listener call chosen
     * by transactionId, and onError maps transport error codes to a status.
     */
    public final class ResponseHandler implements TransactionProcessor.TransactionListener {

        @Override
        public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            // The bytes are decoded with the platform default charset.
            String reply = new String(data);
            Exception ex = null;
            String exresp = null;
            AppLog.debug1(32, "MMv2: parseResults: ", reply);

            MessageManagerResponse parsed = null;

            // Parse exceptions are caught, so a parse that throws and a parse that returns null
            // both take the same failure path below.
            try {
                parsed = serializer.parseMessageManagerResponse(reply);
            } catch (Exception e) {
                ex = e;
            }

            if (ex != null) {
                AppLog.exception(ex); exresp = ex.toString();
            }

            if (parsed == null) {
                // The serializer's last error supplies the failure code; when there is none, 4 is
                // used.
                WebserviceFailureResponse.Failure f = serializer.getLastError();
                int code = f != null ? f.code : 4;
                // Assumes every transaction handled here is a PendingRequest; unlike onError,
                // there is no instanceof check.
                PendingRequest pr = (PendingRequest) transaction;
                AppLog.debug3(1, "MMv2: code: ", code, ": ", exresp);
                // Remaps the codes: 0 to 100, 1 to 3, 2 to 5, 3 to 4, and anything else to 101.
                // With no last error, the default 4 becomes 101.
                switch (code) {
                    case 0:     code = 100; break;
                    case 1:     code = 3; break;
                    case 2:     code = 5; break;
                    case 3:     code = 4; break;
                    default:    code = 101; break;
                }
                // Failures from every request type go through onMessageTimestamp with the
                // request's id and message id; the message id is -1 when none was given.
                callback.onMessageTimestamp(pr.transactionId, pr.messageId, code);
                return;
            }

            // Branches on the id set on the request: 0 list, 1 detail, 2 send, 3 status, 4 mark
            // all read, 5 delete all, 6 status list, 7 delivery status. Any other id produces no
            // callback.
            switch (transaction.transactionId) {
                case 0: // message list
                    int total = parsed.total;
                    int unopened = parsed.unopened;
                    MessageManagerResponse.MetaData mmd[] = parsed.messages;
                    boolean hasMore = parsed.hasMore;
                    MessageMetaData result[] = null;
                    // An empty or missing list leaves result null, so onMessagesLoaded can receive
                    // null rather than an empty array.
                    if (mmd != null && mmd.length > 0) {
                        result = new MessageMetaData[mmd.length];
                        for (int i = 0; i < mmd.length; i++) {
                            result[i] = new MessageMetaData();
                            result[i].mid = mmd[i].mid;
                            result[i].sender = new MessageParticipant();
                            result[i].sender.uid = mmd[i].fromUid;
                            result[i].sender.username = mmd[i].from;
                            result[i].sender.first = mmd[i].fromFirst;
                            result[i].sender.last = mmd[i].fromLast;
                            result[i].sender.customer = mmd[i].fromCustomer;
                            result[i].senderNotReceiver = mmd[i].senderNotReceiver;
                            result[i].gid = mmd[i].toGid;
                            result[i].group = mmd[i].toGroup;
                            // The timestamp is treated as seconds and multiplied as a long to give
                            // milliseconds; for example, 90 becomes 90000.
                            result[i].timestamp = new Date(mmd[i].timestamp * 1000L);
                            result[i].status = mmd[i].status;
                            result[i].summary = mmd[i].summary;
                            result[i].total = mmd[i].total;
                            result[i].received = mmd[i].received;
                            result[i].opened = mmd[i].opened;
                            // Receivers are capped at 128; a missing receivers array is passed
                            // on as null.
                            if (mmd[i].receivers != null && mmd[i].receivers.length > 128) {
                                AppLog.debug2(2, "MMv2: message has too many receivers=", mmd[i].receivers.length, ". Cutting to max allowed.");
                                result[i].receivers = new MessageParticipant[128];
                                System.arraycopy(mmd[i].receivers, 0, result[i].receivers, 0, 128);
                            } else
                                result[i].receivers = mmd[i].receivers;
                            // type is a bit mask: text/plain sets 1 and image/jpeg sets 2, so a
                            // message with both has type 3, and other types add nothing.
                            if (mmd[i].content != null) {
                                for (int j = 0; j < mmd[i].content.length; j++)
                                    if ("text/plain".equals(mmd[i].content[j].type))
                                        result[i].type |= 1;
                                    else if ("image/jpeg".equals(mmd[i].content[j].type))
                                        result[i].type |= 2;
                            }
                        }
                    }
                    callback.onMessagesLoaded(total, unopened, hasMore, result);
                    break;
                case 1: // message detail
                    int mid = parsed.mid;
                    MessageContent content[] = parsed.content;
                    Message msg = new Message();
                    msg.mid = mid;
                    if (content != null)
                        for (MessageContent cont : content) {
                            // When several parts share a type, the last one wins.
                            if ("text/plain".equals(cont.type))
                                msg.text = cont.data;
                            else if ("image/jpeg".equals(cont.type))
                                msg.image = cont.data;
                        }
                    callback.onMessage(msg);
                    break;
                case 3: // status message
                    callback.onMessageTimestamp(transaction.transactionId, parsed.mid, 0);
                    break;
                case 5: // delete all
                    // A successful delete is reported as an empty loaded list with hasMore false.
                    callback.onMessagesLoaded(0, 0, false, null);
                    break;
                case 4: // mark all read
                    callback.onMessageTimestamp(transaction.transactionId, -1L, 0);
                    break;
                case 2: // send message
                    callback.onMessageTimestamp(transaction.transactionId, parsed.mid, 0);
                    break;
                case 6: // status list
                    MessageStatusMetaData[] newStatuses = parsed.statuses;
                    callback.onStatusUpdates(newStatuses);
                    break;
                case 7: // delivery status of the receivers
                    mid = parsed.mid;
                    MessageManagerResponse.RecipientInfo ri[] = parsed.receivers;
                    MessageDeliveryStatus mds = new MessageDeliveryStatus();
                    mds.mid = mid;
                    if (ri != null) {
                        // Caps the receivers at 128; only the first 128 entries are copied.
                        if (ri.length > 128)
                            mds.receivers = new MessageDeliveryStatus.RecipientInfo[128];
                        else
                            mds.receivers = new MessageDeliveryStatus.RecipientInfo[ri.length];
                        for (int i = 0; i < mds.receivers.length; i++) {
                            mds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
                            mds.receivers[i].uid = ri[i].uid;
                            mds.receivers[i].received = ri[i].received;
                            mds.receivers[i].receivedTimestamp = new Date(ri[i].receivedTimestamp);
                            mds.receivers[i].opened = ri[i].opened;
                            mds.receivers[i].openedTimestamp = new Date(ri[i].openedTimestamp);
                        }
                    }
                    callback.onDeliveryStatus(mds);
                    break;
            }
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int error, String extra) {
            AppLog.debug3(8, "MMv2: error: ", Integer.toString(error), ":", extra);

            // Errors not listed below keep status 101. messageId stays -1 for a transaction that
            // is not a PendingRequest or was built without an id.
            int status = 101;
            int messageId = -1;
            if (transaction instanceof PendingRequest)
                messageId = ((PendingRequest) transaction).messageId;

            // Error 5 maps to 100, and errors 3, 4 and 7 map to 1; for example, error 9 is
            // reported as 101.
            switch (error) {
                case 5:
                    status = 100;
                    break;
                case 3:
                case 4:
                case 7:
                    status = 1;
                    break;
                case 6:
                    // not reported to the listener
                    return;
            }

            callback.onMessageTimestamp(transaction.transactionId, messageId, status);
        }
    }

    /**
     * Request type used by every message task here; it takes the manager's baseUrl and
     * responseHandler when it is constructed.
     */
    public final class PendingRequest extends TransactionProcessor.SignedTransaction {

        /**
         * Stays -1 unless the id constructor is used; both ResponseHandler failure paths read it
         * back.
         */
        public int messageId = -1;

        public PendingRequest(String data) {
            super(baseUrl, data, responseHandler);
        }

        public PendingRequest(String data, int messageId) {
            super(baseUrl, data, responseHandler);
            this.messageId = messageId;
        }

        /**
         * Returns true for every message request.
         */
        @Override
        public boolean usesV3Protocol() {
            return true;
        }
    }

    /**
     * Listener that ignores every event; it is installed as the initial callback.
     */
    public static final class NullCallback implements MessageListener {
        @Override
        public void onCallStatus(int callId, int status) {

        }

        @Override
        public void onDeliveryStatus(MessageDeliveryStatus status) {

        }

        @Override
        public void onMessagesLoaded(int total, int unopened, boolean hasMore, MessageMetaData[] data) {

        }

        @Override
        public void onMessage(Message msg) {

        }

        @Override
        public void onMessageTimestamp(int requestId, long timestamp, int noDatePresent) {

        }

        @Override
        public void onStatusUpdates(MessageStatusMetaData[] data) {

        }

        @Override
        public void onCallError(int callId, String errorMessage) {

        }
    }

}
