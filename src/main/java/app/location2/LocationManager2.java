package app.location2;

import app.callbacks.NamedLocationListener;
import app.core.api.ResponseParser;
import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.NamedLocationInfo;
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
    public String baseUrl = null;

    public LocationManager2(EventQueue taskRunner, ResponseParser serializer, VoicePrivacyManager session, TransactionProcessor transport) {
        this.taskRunner = taskRunner;
        this.serializer = serializer;
        this.session = session;
        this.transport = transport;
    }
}
