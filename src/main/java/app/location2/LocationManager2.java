/*
 * Sends named-location requests for users or for a group to baseUrl and hands the replies to
 * namedLocationListener. request only queues an event. When the queue runs it, connected and
 * baseUrl are checked at that moment, and a web service request with the session's transaction
 * nonce in hex is packed and submitted as a v3 signed transaction. The shared responseHandler then
 * parses the reply. Every failure, whether not connected, unparsable or a transport error, ends in
 * onLocationError.
 */
package app.location2;

import app.callbacks.NamedLocationListener;
import app.core.api.ResponseParser;
import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

/**
 * The location manager web service (sub-protocol 3 of the ProtocolVersion IE). The engine creates
 * it once the server's version is supported and feature key 1 or 19 allows location; the service
 * then attaches its named-location listener (LocationBinder).
 */
public class LocationManager2 {
    public final EventQueue taskRunner;
    public final ResponseParser serializer;
    public final VoicePrivacyManager session;
    public final TransactionProcessor transport;

    /** No-op listener, so results that arrive before one is attached are dropped. */
    public final NamedLocationListener emptyCallback = new NamedLocationListener() {
        @Override
        public void onNamedLocations(NamedLocationInfo[] listNamedLocation) {
        }

        @Override
        public void onLocationError(int locationError, String group) {
        }
    };
    public NamedLocationListener namedLocationListener = emptyCallback;

    /** Set by the engine from the configuration (CallManager.updateLocation). */
    public boolean connected = false;
    /**
     * Must be non-null, and connected must be true, for any request to be sent.
     */
    public String baseUrl = null;

    public LocationManager2(EventQueue taskRunner, ResponseParser serializer, VoicePrivacyManager session, TransactionProcessor transport) {
        this.taskRunner = taskRunner;
        this.serializer = serializer;
        this.session = session;
        this.transport = transport;
    }

    /**
     * Asks the location manager for the named locations of the given users, or of every contact
     * when userIds is null. The reply reaches namedLocationListener.
     */
    public void requestLocations(int[] userIds) {
        request(new ContactsRequest("getLocations", userIds));
    }

    /** Asks the location manager for the named locations of one group's members. */
    public void requestGroupLocations(int gid) {
        request(new GroupRequest("getGroupLocations", gid));
    }

    /**
     * Sends one signed web service request from the engine's queue. While the service is not
     * connected the listener gets error 33 (as list management refuses its requests).
     */
    public void request(final WebserviceRequest.Request data) {
        taskRunner.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Checked on the queue thread when the event runs, so a disconnect between the
                // call and that moment still stops the request.
                if (!connected || baseUrl == null) {
                    namedLocationListener.onLocationError(33, "location manager not connected");
                    return;
                }
                // The nonce is fetched for each request and sent as a hex string.
                WebserviceRequest request = new WebserviceRequest(data,
                        Helpers.toHexString(session.getTransactionNonce()));
                // Each request builds its own transaction object; all of them share
                // responseHandler.
                transport.submit(new TransactionProcessor.SignedTransaction(baseUrl,
                        serializer.packWebserviceRequest(request), responseHandler) {
                    @Override
                    public boolean usesV3Protocol() {
                        return true;
                    }
                });
            }
        });
    }

    /** Replies go to the named-location listener; failures are reported as error 17. */
    public final TransactionProcessor.TransactionListener responseHandler = new TransactionProcessor.TransactionListener() {
        @Override
        public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            LocationManagerResponse response = serializer.parseLocationManagerResponse(new String(data));
            // A reply that parses but carries no locations also counts as a failure.
            if (response == null || response.locations == null) {
                WebserviceFailureResponse.Failure f = serializer.getLastError();
                // The info is code= followed by the parser's last failure code, for example
                // code=12, or null when no failure was recorded.
                namedLocationListener.onLocationError(17, f != null ? "code=" + f.code : null);
                return;
            }
            namedLocationListener.onNamedLocations(response.locations);
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int type, String extra) {
            // For example, type 3 with the extra text timeout gives error=3, timeout; with no
            // extra text it is just error=3.
            namedLocationListener.onLocationError(17, "error=" + type + (extra != null ? ", " + extra : ""));
        }
    };
}
