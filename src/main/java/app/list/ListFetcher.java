/*
 * Sends list requests as v3 signed transactions to url and routes every reply back through one
 * shared ResponseHandler. That handler works out the list type from the transaction id and has
 * requestPacker parse the reply. It then calls the observer with either the parsed list or an
 * error code and text, and transport errors take the same error path.
 */
package app.list;

import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.ResponseParser;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

/**
 * Fetches list contents (contacts, groups, group members) from the list web service. The
 * request is packed by the ListCache; this class sends it as a signed transaction to the list
 * URL and hands the parsed list, or the error, to the observer.
 */
public final class ListFetcher {

    public interface ListFetchObserver {
        void onRemoteError(int errorCode, String data);

        void onListFetched(List list);
    }

    public final ResponseParser requestPacker;
    public final LocationClientOptions clock;
    public final TransactionProcessor processor;
    /**
     * Must be set before any reply arrives; the handler calls it without a null check.
     */
    public ListFetchObserver observer = null;
    public VoicePrivacyManager keySource = null;
    public String url = null;
    public int listServerVersion = 0;
    public final ResponseHandler responseHandler = new ResponseHandler();

    public ListFetcher(ResponseParser requestPacker, LocationClientOptions clock, TransactionProcessor processor) {
        this.requestPacker = requestPacker;
        this.clock = clock;
        this.processor = processor;
    }

    /**
     * A list request. The list type is carried in the transaction id, offset by 12288.
     */
    public final class ListTransaction extends TransactionProcessor.SignedTransaction {
        public ListTransaction(String body) {
            // url is read at this point, so changing url later leaves this transaction's target as
            // it was.
            super(ListFetcher.this.url, body, responseHandler);
        }

        @Override
        public boolean usesV3Protocol() {
            return true;
        }
    }

    public final class ResponseHandler implements TransactionProcessor.TransactionListener {
        @Override
        public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            String reply = new String(data);
            // For example, transaction id 12289 gives list type 1.
            int listType = transaction.transactionId - 12288;
            AppLog.debug2(32, "LF: list response: ", listType, reply);
            List list = requestPacker.parseListResponse(reply, listType);
            if (list == null) {
                // The parser's last failure gives the code; 4 stands for an unreadable reply.
                WebserviceFailureResponse.Failure f = requestPacker.getLastError();
                // The raw reply text goes along with the code, whichever code is chosen.
                observer.onRemoteError(f != null ? f.code : 4, reply);
                return;
            }
            observer.onListFetched(list);
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int type, String extra) {
            AppLog.debug2(1, "LF: list transaction error: ", type, extra);
            // The transport's error type takes the place of the server error code.
            observer.onRemoteError(type, extra);
        }
    }
}
