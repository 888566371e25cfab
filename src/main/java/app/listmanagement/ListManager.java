/*
 * Holds the shared state for list management requests: the transport, the parser, the url and the
 * permission fields, plus one ResponseHandler that turns every reply into a call on listener. A
 * parsed reply becomes either entries or a success result, depending on the transaction id. A
 * reply that fails to parse becomes the server's result code when the parser recorded one, and
 * error 17 otherwise. Transport errors also become error 17 through handlerLM.
 */
package app.listmanagement;

import app.callbacks.ListManagementObserver;
import app.core.api.AppLog;
import app.core.api.PlatformContext;
import app.core.api.ResponseParser;
import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

/**
 * List management ("LMv2"): the tasks of this package run on the webservice queue and send
 * their requests as signed web service transactions; the replies go to the listener.
 * Contacts may be edited only while connected is set and groups only while allowRetry is set,
 * as the server's feature keys grant; maxRetries holds the list management version.
 */
public class ListManager {
    public final EventQueue webservice;
    public final ResponseParser parser;
    public final VoicePrivacyManager clock;
    public final PlatformContext codec;
    public final TransactionProcessor transport;
    public final ListManagementObserver emptyCallback = new EmptyCallback();
    /**
     * Starts as the no-op EmptyCallback, so results that arrive before a real listener is set are
     * dropped.
     */
    public ListManagementObserver listener = emptyCallback;
    public final Handler handlerLM = new Handler();
    public final ResponseHandler responseHandler = new ResponseHandler();
    public boolean connected = false;
    public boolean allowRetry = false;
    public int maxRetries = 0;
    public String url = null;

    public ListManager(EventQueue webservice, ResponseParser parser, VoicePrivacyManager clock,
                       PlatformContext codec, TransactionProcessor transport) {
        this.webservice = webservice;
        this.parser = parser;
        this.clock = clock;
        this.codec = codec;
        this.transport = transport;
    }

    /** Reports results to the listener. */
    public final class Handler {
        public void postError(int code, String info) {
            AppLog.debug2(1, "LMv2: error ", code, info);
            // Errors go through onNamedResult, which carries text, while server results use
            // onResult with only a number.
            listener.onNamedResult(code, info);
        }
    }

    public final class WebserviceTransaction extends TransactionProcessor.SignedTransaction {
        public WebserviceTransaction(String body) {
            // url is read when the transaction is built.
            super(ListManager.this.url, body, responseHandler);
        }

        @Override
        public boolean usesV3Protocol() {
            return true;
        }
    }

    /**
     * Transaction id 4097 is a search and 4098 a lookup, both answered with entries; every
     * other id is a change answered with a state.
     */
    public final class ResponseHandler implements TransactionProcessor.TransactionListener {
        @Override
        public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            String reply = new String(data);
            AppLog.debug1(32, "LMv2: reply: ", reply);
            ListManagementResponse response = parser.parseListManagerResponse(reply);
            if (response == null) {
                WebserviceFailureResponse.Failure f = parser.getLastError();
                // The server's refusal is a list management result (ListManagementResult); a reply
                // without one is an error.
                if (f != null) {
                    listener.onResult(f.code);
                } else {
                    // The raw reply text goes along as the error's info.
                    handlerLM.postError(17, reply);
                }
                return;
            }
            int id = transaction.transactionId;
            if (id == 4097 || id == 4098) {
                // For example, id 4097 reports message type 1 and id 4098 message type 2, each
                // with the response's total and entries.
                listener.onEntries(id - 4096, response.total, response.entries);
            } else {
                // Any other id with a parsed reply is reported as result 0.
                listener.onResult(0);
            }
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int type, String extra) {
            // For example, transport error 5 with no extra text reports the info error=5.
            handlerLM.postError(17, "error=" + type + (extra != null ? ", " + extra : ""));
        }
    }

    public static final class EmptyCallback implements ListManagementObserver {
        @Override
        public void onNamedResult(int result, String info) {
        }

        @Override
        public void onResult(int state) {
        }

        @Override
        public void onEntries(int msgType, int total, ListManagementResponse.LmEntry[] entries) {
        }
    }
}
