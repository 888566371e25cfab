/*
 * Queues outgoing web-service transactions and runs them one at a time over a single reusable
 * socket, with retry, backoff and pause handling. Callers hand transactions to submit, and
 * processTransactions takes the head of the queue, lets it prepare the socket and starts it.
 * Socket callbacks are turned into DataEvent and ErrorEvent objects on the event queue, and those
 * events pass results to the transaction's listener before starting the next one. The state field,
 * the retry counter and the backoff timer are shared by every path, and listener must be set
 * before any state change is reported. PostTransaction sends optionally signed form or raw posts,
 * while SignedTransaction signs, pads and passes its body to the cipher, then checks the HMAC on
 * the reply.
 */
package transaction.processor;

import app.call.event.AlarmTimers;
import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.PlatformContext;
import app.core.api.WebService;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import ptt.error.ListSyncException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * The transaction processor.
 */
public final class TransactionProcessor {

    /**
     * Tag passed to every log call in this class, including those of the nested transaction types.
     */
    private static final String LOG = "TP";

    //
    // Constants
    //

    private static final int BACKOFF_DELAY_START = 1000;
    /**
     * Ceiling for backoffDelay; after each doubling, startBackoffTimer clamps anything above this
     * to 60 seconds.
     */
    private static final int BACKOFF_DELAY_MAX = 60000;

    /**
     * A doubled delay landing exactly on this value is doubled again before the ceiling check;
     * starting from 1000 the doubled values run 2000 to 64000, and 64000 is clamped to 60000.
     */
    private static final int BACKOFF_DELAY_HOLE = 240000;
    /**
     * Fixed delay used for the first two automatic retries, before exponential backoff starts.
     */
    private static final int BACKOFF_TIME_MS = 2000;

    //
    // Members
    //

    public EventQueue transport;

    /**
     * Pending transactions in FIFO order, initial capacity 20, growing one slot at a time; failed
     * retryable transactions are put back at index 0 so they go first.
     */
    public Vector<Transaction> queue = new Vector<>(20, 1);

    /**
     * Used through a cast to NetworkTransport to create the socket the first time one is needed,
     * or after keepTransactions drops it.
     */
    public PlatformContext socketFactory;

    /**
     * The transaction whose response or error the next DataEvent or ErrorEvent will be sent to.
     */
    public Transaction currentTransaction = null;

    /**
     * One socket is reused for every transaction and reset before each one; it stays null until
     * processTransactions first needs it.
     */
    public WebService socket = null;

    // 0 idle, 1 busy, 2 paused, 3 pause pending, 4 backoff
    public int state = 2;

    /**
     * Receives every state change and the socket-creation error, and answers whether
     * PostTransaction should sign; it is dereferenced without a null check.
     */
    public ProcessorCallback listener = null;

    /**
     * Single callback object registered on each newly created socket.
     */
    public TransportListener socketListener = new TransportListener();

    /**
     * One timer instance is used both for the fixed 2-second retries and for exponential backoff,
     * so setting it for one replaces the other use.
     */
    public BackoffTimer backoffTimer;

    public LocationClientOptions timer;

    /**
     * Read when each transaction prepares, so a change only affects transactions prepared
     * afterwards.
     */
    public String deviceToken = null;

    /**
     * Delay for the next exponential backoff; doubled by startBackoffTimer and put back to 1000 by
     * cancelBackoffTimer.
     */
    public int backoffDelay = BACKOFF_DELAY_START;

    /**
     * Counts start failures and retryable errors in a row; only a DataEvent resets it, so after
     * two fixed retries every further failure uses exponential backoff.
     */
    public int retryCount = 0; //auto retry up to 2 times

    public VoicePrivacyManager cipher;

    //
    // Constructors
    //

    public TransactionProcessor(
            final EventQueue transport,
            final PlatformContext socketFactory,
            final LocationClientOptions timer,
            final VoicePrivacyManager cipher) {
        // Starts in state 2 (paused), so nothing queued is sent until resumeProcessing is called.
        this.backoffTimer = new BackoffTimer();
        this.transport = transport;
        this.socketFactory = socketFactory;
        this.timer = timer;
        this.cipher = cipher;
    }

    //
    // Timer methods
    //

    public final void cancelBackoffTimer() {
        // Resetting the delay here means any later backoff sequence starts again at one second.
        AppLog.debug1(8, LOG, ": cancelBackoffTimer");
        backoffDelay = BACKOFF_DELAY_START;
        ((AlarmTimers) timer).cancelTimer(backoffTimer);
    }

    //
    // Public methods
    //

    public void submit(final Transaction xact) {
        // The processor back-reference lets prepare read the device token, cipher and signing
        // flag.
        xact.processor = this;
        queue.addElement(xact);
        // Only idle (0) and backoff (4) start processing at once; submitting during backoff
        // cancels the timer and resets the delay. In busy, paused or pause-pending states the
        // transaction waits for the current one to finish or for a resume.
        switch (state) {
            case 0:
            case 4:
                AppLog.debug1(8, LOG, ": kick transaction processor");
                cancelBackoffTimer();
                processTransactions();
                break;

            default:
                AppLog.debug2(
                        8,
                        LOG,
                        ": transaction processor is ",
                        TransactionProcessorState.getName(state));
                break;
        }
    }

    /**
     * A null value is allowed; PostTransaction then omits DeviceToken in its unsigned path.
     */
    public void setDeviceToken(final String deviceToken) {
        AppLog.debug2(32, LOG, ": setDeviceToken=", deviceToken);
        this.deviceToken = deviceToken;
    }

    public boolean keepTransactions(final int[] keepMe) {
        //keep current transaction if there is one
        boolean keepCurrentTransaction = false;
        // The current transaction survives only if its id appears in keepMe; currId is kept just
        // for the log line.
        int currId = -1;
        if (currentTransaction != null) {
            for (int i = 0; i < keepMe.length && !keepCurrentTransaction; i++) {
                if (keepMe[i] == currentTransaction.transactionId) {
                    keepCurrentTransaction = true;
                    currId = currentTransaction.transactionId;
                }
            }
        }

        // Remove all transactions from queue that are not in keepMe
        boolean nukeMessages = false;
        // The Iterator's remove is used so elements can be dropped while walking the Vector.
        for (final Iterator<Transaction> transactions = queue.iterator();
            transactions.hasNext(); ) {
            final Transaction transaction = transactions.next();
            boolean del = true;
            for (int i = 0; i < keepMe.length && del; i++) {
                if (keepMe[i] == transaction.transactionId) {
                    // Set when any queued transaction matches keepMe, so the method returns true
                    // only if at least one queued transaction was kept, and false for an empty
                    // keepMe.
                    nukeMessages = true;
                    del = false;
                }
            }
            if (del) {
                AppLog.debug1(
                        8,
                        LOG + ": Remove non-kept message transaction: ",
                        transaction.transactionId);
                transactions.remove();
            }
        }

        // The socket reference is always dropped, so the next processTransactions creates a fresh
        // one; it is closed only when the current transaction was not kept.
        if (socket != null) {
            if (keepCurrentTransaction) {
                //current transaction is in keepMe so cannot be shut
                //down -- it will have to complete
                AppLog.debug1(
                        2,
                        LOG + ": Keep current transaction. We might leak this socket. Type=",
                        currId);
            } else {
                socket.close();
            }
            socket = null;
        }

        // just reset the state to idle so that when next transaction submitted, it
        // will kick the processor again
        state = 0;

        // State is idle even if the processor was paused before this call.
        return nukeMessages;
    }

    public void pauseProcessing() {
        AppLog.debug2(
                8,
                LOG,
                ": pause processing in state ",
                TransactionProcessorState.getName(state));
        // States 2 and 3 match no case and are left unchanged.
        switch (state) {
            case 0:
                // there is no transaction being processed at the moment so it is safe to
                // just move into the paused state
                state = 2;
                listener.setState(2);
                break;

            case 1:
                // There is a transaction being processed. We want to pause once it
                // completes.
                state = 3;
                listener.setState(3);
                break;

            case 4:
                // We are in backoff state. We won't attempt to make any more requests
                // until our backoff timer expires so we can therefore go put ourselves
                // in the pause state.
                cancelBackoffTimer();
                state = 2;
                listener.setState(2);
                break;
        }
    }

    public void resumeProcessing() {
        AppLog.debug2(
                8,
                LOG,
                ": resume processing in state ",
                TransactionProcessorState.getName(state));

        // While pause is still pending, the running transaction has not finished, so going back to
        // busy is enough; its DataEvent or ErrorEvent will call processTransactions.
        if (state == 3) {
            state = 1;
            listener.setState(1);
            return;
        }

        // Only logs; resuming from any other state still goes on to the queue check below.
        if (state != 2 && state != 4) {
            AppLog.debug2(
                    1,
                    LOG,
                    ": Invalid state in resuming processing: ",
                    TransactionProcessorState.getName(state));
        }

        // A non-empty queue means busy and an immediate start with any pending backoff cancelled;
        // an empty queue means idle.
        if (queue.size() > 0) {
            // has to check the size of the queue to figure out whether to set
            // this to BUSY or IDLE

            if (state != 1) {
                state = 1;
                listener.setState(1);
            }
            cancelBackoffTimer();
            processTransactions();
        } else if (state != 0) {
            state = 0;
            listener.setState(0);
        }
    }

    /**
     * Starts the next queued transaction.
     */
    public final void processTransactions() {
        // A pending pause becomes paused here, at the point between two transactions.
        AppLog.debug2(
                2,
                LOG,
                ": ProcessTransactions: ",
                TransactionProcessorState.getName(state));

        // check to see if we're trying to pause the processor
        if (state == 3) {
            state = 2;
            listener.setState(2);
            return;
        }

        // if we're in the paused state do nothing
        if (state == 2) {
            return;
        }

        // A failed creation reports an error and goes idle while the queue is kept, so a later
        // submit or resume tries again.
        if (socket == null) {
            socket =
                    ((NetworkTransport) socketFactory)
                            .createTransaction();
            if (socket == null) {
                listener.reportError("Could not get HTTP socket");
                if (state != 0) {
                    state = 0;
                    listener.setState(0);
                }
                return;
            }
            socket.setListener(socketListener);
        }
        // Clears what the previous transaction set on the reused socket before the next prepare.
        socket.reset();

        Transaction nextXact = null;

        try {
            // firstElement throws on an empty Vector; the catch leaves nextXact null, which leads
            // to the idle branch below.
            nextXact = queue.firstElement();
            queue.removeElement(nextXact);
        } catch (Exception e) {
        }

        if (nextXact == null) {
            // No transactions, go to idle state.
            if (state != 0) {
                state = 0;
                listener.setState(0);
            }
            return;
        }

        if (state != 1) {
            state = 1;
            listener.setState(1);
        }

        currentTransaction = nextXact;
        // prepare returns 0 when ready or a negative code, for example -1 when open or setMethod
        // fails or -4 when signing fails.
        final int ret = nextXact.prepare(socket);
        if (ret < 0) {
            // The transaction failed in its prepare method. Notify caller.
            AppLog.debug2(
                    1, LOG, ": Failed to setup transaction, ret=", ret);
            // The code is negated for the listener, so -4 from prepare arrives as type 4; the
            // processor then moves straight on to the next transaction.
            currentTransaction.listener.onError(
                    currentTransaction, -ret, null);
            currentTransaction = null;
            processTransactions();
        } else if (socket.start()) {
            // The transaction was started
            if (state != 1) {
                state = 1;
                listener.setState(1);
            }
        } else {
            AppLog.debug1(1, LOG, ": Failed to start transaction");

            // On a start failure a retryable transaction goes back to the head of the queue, and
            // currentTransaction still points at it.
            if (nextXact.retryable) // retry up to two times, then back off
            {
                final Transaction transaction = currentTransaction;
                queue.add(0, transaction);

                // Failures one and two retry after 2 seconds while the state stays busy; from the
                // third on, the exponential timer runs and the state becomes backoff.
                if (++retryCount <= 2) {
                    AppLog.debug1(
                            8,
                            LOG,
                            ": Start backoff timer (auto retry)");
                    ((AlarmTimers) timer).setTimer(backoffTimer, BACKOFF_TIME_MS);
                } else {
                    // With the delay at 1000, consecutive backoffs wait 1, 2, 4, 8, 16 and 32
                    // seconds, then 60 seconds from then on.
                    startBackoffTimer();
                    state = 4;
                    listener.setState(4);
                }
            } else // do not retry.  Let the caller handle what to do.
            {
                currentTransaction.listener.onError(
                        currentTransaction, 2, null);
                currentTransaction = null;
                processTransactions();
            }
        }
    }

    /**
     * Arms the timer with the current delay first, then doubles it for next time; 32000 doubles to
     * 64000, which the ceiling clamps to 60000, and 60000 doubles to 120000, which is clamped
     * again.
     */
    public final void startBackoffTimer() {
        AppLog.debug2(
                8,
                LOG,
                ": startBackoffTimer=",
                Integer.toString(backoffDelay));
        ((AlarmTimers) timer).setTimer(backoffTimer, backoffDelay);
        backoffDelay *= 2;
        if (backoffDelay == BACKOFF_DELAY_HOLE) backoffDelay *= 2;
        if (backoffDelay > BACKOFF_DELAY_MAX) backoffDelay = BACKOFF_DELAY_MAX;
    }

    //
    // TransportCallback - Callbacks from Transport
    //

    public interface ProcessorCallback {
        /**
         * Checked by PostTransaction.prepare unless skipSigning is set.
         */
        public abstract boolean isSigningEnabled();

        /**
         * Receives the raw state numbers listed at the state field.
         */
        public abstract void setState(int newState);

        /**
         * Called only when processTransactions cannot create a socket.
         */
        public abstract void reportError(String errorMessage);
    }

    /**
     * Socket callbacks are not handled directly; each is wrapped in an event and queued, so
     * responses are handled when the event queue runs them, separately from the socket callback.
     */
    public final class TransportListener
            implements WebService.WebServiceCallback {
        /**
         * Queues the received data for processing.
         */
        @Override
        public void onData(final byte[] data) {
            // The bytes are passed to the current transaction only when the event is processed, so
            // currentTransaction is read at that time.
            transport.enqueue(new DataEvent(data));
        }

        @Override
        public void onError(
                final int error, final int code, final String extra) {
            transport.enqueue(new ErrorEvent(error, code, extra));
        }
    }

    /**
     * Unit of work for the processor: prepare configures the socket before start, and
     * handleResponse receives the bytes of a successful reply.
     */
    public abstract static class Transaction {
        /**
         * The transaction processor this belongs to.
         */
        public TransactionProcessor processor;

        /**
         * The URL for the transaction.
         */
        public String url;

        /**
         * Transaction identifier.
         */
        public int transactionId = -1;

        /**
         * The form fields posted for this transaction.
         */
        public Hashtable<String, String> formFields;

        /**
         * The headers associated with this transaction. Notice that not all
         * headers are saved in here currently.
         */
        public Hashtable<String, String> headers;

        /**
         * The transaction completion callbacks.
         */
        public TransactionListener listener;

        /**
         * The timeout for this transaction in ms.
         */
        public int timeout = 60000; // let the
        // subclasses
        // override the timeout if needed

        /**
         * Is this transaction retryable or not
         */
        public boolean retryable = true;

        /**
         * When true, this transaction is sent unsigned even if signing is enabled.
         */
        public boolean skipSigning = false;

        /**
         * Constructor.
         */
        public Transaction(
                final String url,
                final Hashtable<String, String> formFields,
                final TransactionListener listener) {
            // headers stays null here; subclasses set it.
            this.url = url;
            this.formFields = formFields;
            this.listener = listener;
        }

        /**
         * Must return 0 on success or a negative code, which processTransactions negates and
         * passes to the listener's onError.
         */
        public abstract int prepare(WebService socket);

        /**
         * Called from DataEvent.process with whatever the socket delivered.
         */
        public abstract void handleResponse(byte[] data);
    }

    /**
     * The int passed to onError is the type number chosen by processTransactions or ErrorEvent,
     * not the socket's own error number.
     */
    public interface TransactionListener {
        public void onData(Transaction xact, byte[] data);

        public void onError(Transaction xact, int type, String extra);
    }

    //
    // EventQueue Events
    //

    public static class PostTransaction extends Transaction {
        /**
         * When set and signing is off, sent as the raw body in place of form fields; the signed
         * path does not use it.
         */
        public byte[] postData;

        /**
         * Appended to the URL as a query string, with encoded and raw forms built side by side.
         */
        public Hashtable<String, String> parameters;

        /**
         * Raw-body form: no form fields or headers, so the default content type is used.
         */
        public PostTransaction(
                final String url,
                final Hashtable<String, String> parameters,
                final byte[] postData,
                final TransactionListener listener) {
            super(url, null, listener);
            this.parameters = parameters;
            this.postData = postData;
        }

        /**
         * Form form: formFields and headers are sent, and headers may override Content-Type.
         */
        public PostTransaction(
                final String url,
                final Hashtable<String, String> parameters,
                final Hashtable<String, String> formFields,
                final Hashtable<String, String> headers,
                final TransactionListener listener) {
            super(url, formFields, listener);
            this.headers = headers;
            this.parameters = parameters;
        }

        /**
         * Builds the query URL, opens the socket, sets method 1, timeout and headers, then adds
         * either plain fields or signed fields with AUTH, Nonce, HMAC and DeviceToken.
         */
        @Override
        public int prepare(final WebService socket) {
            final StringBuilder url = new StringBuilder(this.url);
            // Unencoded copy of the URL and query; it becomes the signed text when there are no
            // form fields.
            final StringBuilder signable = new StringBuilder(url.toString());

            boolean first = true;
            if (parameters != null && !parameters.isEmpty()) {
                Enumeration<String> keys = parameters.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = parameters.get(key);
                    if (first) {
                        first = false;
                        url.append("?");
                        signable.append("?");
                    } else {
                        url.append("&");
                        signable.append("&");
                    }
                    signable.append(key);
                    signable.append("=");
                    signable.append(value);
                    // Keys and values are encoded for the sent URL only; pair order follows the
                    // Hashtable's enumeration order, which is unspecified.
                    url.append(socket.urlEncode(key)).append("=").append(
                            socket.urlEncode(value));
                }
            }

            AppLog.debug2(
                    32,
                    LOG,
                    ": doTransaction: ",
                    url.toString());
            // Returns -1 here, before any header or body is set, if the URL cannot be opened.
            if (socket == null || !socket.open(url.toString())) {
                return -1;
            }

            if (!socket.setMethod(1)) {
                return -1;
            }
            // 60000 is the field's default; only a changed value is pushed to the socket,
            // otherwise the socket keeps its own timeout.
            if (this.timeout != 60000) {
                socket.setTimeout(this.timeout);
            }
            boolean contentTypeSet = false;
            if (headers != null) {
                Enumeration<String> keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = headers.get(key);
                    // The match is exact and case-sensitive, so a key such as "content-type" still
                    // gets the default header added too.
                    if (key.equals("Content-Type")) {
                        contentTypeSet = true;
                    }
                    socket.setHeader(key, value);
                }
            }

            // Without a caller-supplied Content-Type, the request is marked as URL-encoded form
            // data.
            if (!contentTypeSet) {
                AppLog.debug1(8, LOG, ": set default content type");
                socket.setHeader(
                        "Content-Type",
                        "application/x-www-form-urlencoded");
            }
            // Unsigned when this transaction opts out or the processor listener says signing is
            // off.
            if (skipSigning || !processor.listener.isSigningEnabled()) {
                // Send raw post data if there is any
                if (postData != null) {
                    AppLog.debug2(
                            32,
                            LOG,
                            ": Doing postData method: ",
                            postData);
                    socket.setPostData(postData);
                } else {
                    // Form fields are sent only when no raw postData is set.
                    if (formFields != null && !formFields.isEmpty()) {
                        Enumeration<String> keys = formFields.keys();
                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            String value = formFields.get(key);
                            socket.addFormField(key, value);
                        }
                    }

                    if (processor.deviceToken != null) {
                        socket.addFormField("DeviceToken", processor.deviceToken);
                    }
                }

            } else // sign the request
            {
                // Four-byte nonce and 48-byte HMAC buffers handed to the signer, then sent
                // hex-encoded.
                byte[] nonce = new byte[4];
                byte[] hmac = new byte[48];

                StringBuilder postFields = new StringBuilder();

                if (formFields != null && !formFields.isEmpty()) {
                    Enumeration<String> keys = formFields.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        String value = formFields.get(key);
                        // Pairs are joined with no separator, so fields a=1 and b=2 sign as
                        // "a=1b=2" or "b=2a=1", depending on enumeration order.
                        postFields.append(key);
                        postFields.append("=");
                        postFields.append(value);
                        socket.addFormField(key, value);
                    }
                } else {
                    // With no form fields, the unencoded URL plus query is signed instead.
                    postFields = new StringBuilder(signable.toString());
                }

                AppLog.debug2(
                        32,
                        LOG,
                        ": sign body: ",
                        postFields.toString());

                try {
                    ((VoicePrivacyManager) processor.cipher).signListManagementTransaction(
                            postFields.toString(), nonce, hmac);
                } catch (ListSyncException e) {
                    AppLog.debug1(1, LOG, ": Could not sign transaction");
                    // A signing failure gives -4, which reaches the listener as type 4.
                    return -4;
                }

                // Added after any form fields, and DeviceToken is added even when the token is
                // null.
                socket.addFormField("AUTH", "VP");
                socket.addFormField("Nonce", Helpers.toHexString(nonce));
                socket.addFormField("HMAC", Helpers.toHexString(hmac));
                socket.addFormField("DeviceToken", processor.deviceToken);
            }
            return 0;
        }

        @Override
        public void handleResponse(byte[] data) {
            listener.onData(this, data);
        }
    }

    /**
     * Request whose body is signed, padded and passed through the cipher, posted after a
     * plain-text banner; the reply must pass both decryption and HMAC checks.
     */
    public abstract static class SignedTransaction extends Transaction {
        public String body;

        /**
         * Returned by the cipher in prepare and needed again in handleResponse, so prepare must
         * run before the response arrives.
         */
        public int sequence = -1;

        public SignedTransaction(
                final String url,
                final String body,
                final TransactionListener listener) {
            // An empty field table, so the base class never sees null form fields.
            super(url, new Hashtable<>(), listener);
            this.body = body;
        }

        /**
         * Chooses which of the two media types goes into both the ACCEPT and Content-Type headers.
         */
        public abstract boolean usesV3Protocol();

        @Override
        public int prepare(final WebService socket) {
            final boolean useV3Header = usesV3Protocol();

            AppLog.debug2(
                    32,
                    LOG,
                    ": doTransaction: url=",
                    url);
            if (socket == null || !socket.open(url)) {
                return -1;
            }
            if (!socket.setMethod(1)) {
                return -1;
            }
            // A fresh two-entry table each time, so anything set earlier in headers is dropped.
            headers = new Hashtable<>(2);
            headers.put(
                    "ACCEPT",
                    useV3Header
                            ? "application/eschat-client-webservice-v3"
                            : "application/eschat-client-webservice-v2");
            headers.put(
                    "Content-Type",
                    useV3Header
                            ? "application/eschat-client-webservice-v3"
                            : "application/eschat-client-webservice-v2");
            if (this.timeout != 60000) {
                socket.setTimeout(this.timeout);
            }

            // Both headers go to the socket in Hashtable enumeration order.
            if (headers != null) {
                Enumeration<String> keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = headers.get(key);
                    socket.setHeader(key, value);
                }
            }

            AppLog.debug2(32, LOG, ": body=", body);

            final byte[] hmac = new byte[48];

            // The HMAC covers only the body, not the padding or banner.
            try {
                ((VoicePrivacyManager) processor.cipher).signTransaction(body, hmac);
            } catch (ListSyncException e) {
                AppLog.debug1(1, LOG, ": Could not sign transaction");
                return -4;
            }

            // The HMAC line comes first in the clear text so the receiver can split it off at the
            // first CRLF.
            String hdr = "HMAC=" + Helpers.toHexString(hmac) + "\r\n";

            String clearText = hdr + body;
            // pad to a multiple of the 16 byte block size
            int padLen =
                    16 - (clearText.getBytes().length % 16);

            // A length that is already a multiple of 16 would give 16; this turns it into no
            // padding. For example, 37 bytes gives 16 - 5 = 11 '0' characters, for 48 bytes in
            // all.
            if (padLen == 16) {
                padLen = 0;
            }

            final StringBuilder pad = new StringBuilder();

            for (int i = 0; i < padLen; ++i) {
                pad.append("0");
            }

            clearText += pad;

            // getBytes() uses the platform default charset, the same one the padding was measured
            // in, so data is whole 16-byte blocks.
            byte[] data = clearText.getBytes();

            // Length measured before the cipher call; this many bytes of data are copied after the
            // banner.
            final int originalLength = data.length;
            try {
                // The sequence number returned here goes into the banner and is used again to
                // decrypt and verify the reply.
                sequence = ((VoicePrivacyManager) processor.cipher).sendIdleMessage(data);
            } catch (ListSyncException e) {
                AppLog.debug1(
                        1,
                        LOG,
                        ": Could not encrypt transaction");

                return -3;
            }

            // A new random id per prepare, so each attempt, including a retry, gets its own TID.
            UUID tid = UUID.randomUUID();

            // Five CRLF-terminated lines: the literal count 4, device token, transaction id,
            // sequence in fixed hex, and the system encoding.
            String banner =
                    "COUNT=4"
                            + "\r\n"
                            + "DEVICETOKEN="
                            + processor.deviceToken
                            + "\r\n"
                            + "TID="
                            + tid.toString()
                            + "\r\n"
                            + "SEQUENCE="
                            + Helpers.toFixedHexString(sequence)
                            + "\r\n"
                            + "ENCODING="
                            + Helpers.getSystemEncoding()
                            + "\r\n";

            AppLog.debug2(
                    32, LOG, ": header: ", banner);

            // The posted body is the banner bytes directly followed by the output of the cipher
            // call.
            final byte[] bannerBytes = Helpers.stringToByteArray(banner);
            final byte[] postData =
                    new byte[bannerBytes.length + originalLength];
            System.arraycopy(
                    bannerBytes, 0, postData, 0, bannerBytes.length);
            System.arraycopy(
                    data,
                    0,
                    postData,
                    bannerBytes.length,
                    originalLength);

            socket.setPostData(postData);
            return 0;
        }

        /**
         * Any failure, whether decryption, a missing or misplaced HMAC, no closing brace, failed
         * verification or an exception, ends in one onError with type 3 from the finally block.
         */
        @Override
        public void handleResponse(byte[] data) {
            boolean success = false;

            try {
                // Decryption works on data using the sequence saved by prepare; a false result
                // returns at once, and finally still reports the error.
                if (!((VoicePrivacyManager) processor.cipher).receiveIdleMessage(sequence, data)) {
                    int len = (data.length > 256) ? 256 : data.length;
                    AppLog.debug4(
                            1,
                            LOG,
                            ": failed to decrypt transaction: seq=",
                            sequence,
                            ", data=",
                            AppLog.hexDump(data, 0, len));
                    return;
                }

                // Only the first 256 characters go into failure logs.
                final String mesg = Helpers.byteArrayToString(data);
                final int mesgLen = (mesg.length() > 256) ? 256 : mesg.length();
                final String shortMesg = mesg.substring(0, mesgLen);

                {
                    int off;
                    if (mesg.startsWith("HMAC=0x")) {
                        // find the first carriage return, which must end the HMAC
                        off = mesg.indexOf('\r');
                        // "HMAC=0x" is 7 characters and 48 bytes take 96 hex digits, so the first
                        // carriage return must be at index 103.
                        if (off == 7 + 48 * 2) {
                            // sub off the HMAC
                            final String hmacStr = mesg.substring(7, off);
                            AppLog.debug2(
                                    32,
                                    LOG,
                                    ": hmac        : ",
                                    hmacStr);
                            final byte[] hmac = Helpers.toBytes(hmacStr);

                            // The payload is taken to end at the last closing brace, which drops
                            // any trailing padding.
                            final int end = mesg.lastIndexOf('}');
                            if (end > 0) {
                                // off + 2 skips the CRLF after the HMAC, and end + 1 keeps the
                                // closing brace.
                                final String response =
                                        mesg.substring(
                                                off + 2,
                                                end + 1);
                                AppLog.debug2(
                                        32,
                                        LOG,
                                        ": response: ",
                                        response);
                                // The payload is checked against the received HMAC under the same
                                // sequence before it reaches the listener.
                                if (((VoicePrivacyManager) processor.cipher).verifyTransaction(
                                        sequence,
                                        response,
                                        hmac)) {
                                    // Set before onData, so an exception thrown by the listener is
                                    // logged but does not also lead to onError.
                                    success = true;
                                    listener.onData(
                                            this, response.getBytes());
                                } else {
                                    AppLog.debug4(
                                            1,
                                            LOG,
                                            ": failed to verify transaction: seq=",
                                            sequence,
                                            ", mesg=",
                                            shortMesg);
                                }
                            }
                            else
                            {
                                AppLog.debug4(
                                        1,
                                        LOG,
                                        ": could not find end of json data in message: seq=",
                                        sequence,
                                        ", mesg=",
                                        shortMesg);
                            }
                        } else {
                            AppLog.debug4(
                                    1,
                                    LOG,
                                    ": could not find end of HMAC in message: seq=",
                                    sequence,
                                    ", mesg=",
                                    shortMesg);
                        }
                    } else {
                        AppLog.debug4(
                                1,
                                LOG,
                                ": could not find HMAC in message: seq=",
                                sequence,
                                ", mesg=",
                                shortMesg);
                    }
                }

            } catch (final Exception e) {
                AppLog.exception(e);
                final int len = (data.length > 256) ? 256 : data.length;
                AppLog.debug4(
                        1,
                        LOG,
                        ": failed to process transaction: seq=",
                        sequence,
                        ", data=",
                        AppLog.hexDump(data, 0, len));
            } finally {
                // Runs after the early return and after any caught exception, so every
                // unsuccessful path reports once.
                if (!success) {
                    listener.onError(
                            this, 3, null);
                }
            }
        }
    }

    /**
     * Processed on the event queue after the socket delivers a response; it passes the bytes on
     * and then starts the next transaction.
     */
    public final class DataEvent extends EventQueue.Event {
        public byte[] data;

        public DataEvent(byte[] data) {
            this.data = data;
        }

        @Override
        public void process() {
            if (currentTransaction != null) {
                currentTransaction.handleResponse(data);
            } else {
                AppLog.debug0(
                        2,
                        LOG + ": current transaction null in DataEvent");
            }
            // Successful data event, cancel backoff
            retryCount = 0;
            // A response counts as success for retry purposes, so the retry count and backoff
            // delay both reset whatever handleResponse decided.
            cancelBackoffTimer();

            // currentTransaction is not cleared first; it is replaced only when another queued
            // transaction starts.
            processTransactions();
        }
    }

    /**
     * Maps a socket error number to a listener type, or requeues the transaction for a retry.
     */
    public final class ErrorEvent extends EventQueue.Event {
        public int error;
        public int code;
        public String extra;

        public ErrorEvent(int error, int code, String extra) {
            this.error = error;
            this.code = code;
            this.extra = extra;
        }

        @Override
        public void process() {
            AppLog.debug6(
                    1,
                    LOG,
                    ": error=",
                    error,
                    ", code=",
                    code,
                    ", extra=",
                    extra);
            // Errors that arrive with no transaction in flight are dropped, with no retry.
            if (currentTransaction == null) {
                AppLog.debug1(
                        1,
                        LOG,
                        ": currentTransaction null. ignore error");
                return;
            }
            // Socket errors 2, 5, 4 and 3 become types 5, 7, 3 and 6 and are never retried, even
            // for retryable transactions.
            if (error == 2) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        5,
                        extra);
                currentTransaction = null;
                processTransactions();
                return;
            }
            if (error == 5) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        7,
                        extra);
                currentTransaction = null;
                processTransactions();
                return;
            }
            if (error == 4) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        3,
                        extra);
                currentTransaction = null;
                processTransactions();
                return;
            }
            if (error == 3) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        6,
                        extra);
                currentTransaction = null;
                processTransactions();
                return;
            }

            // Other errors on a retryable transaction put it back at the head, with a 2-second
            // retry the first two times and exponential backoff after; the state is not changed
            // here.
            if (currentTransaction.retryable) {
                queue.add(0, currentTransaction);
                currentTransaction = null;

                // Shares retryCount with start failures in processTransactions, so the two kinds
                // of failure count together until a DataEvent resets it.
                if (++retryCount <= 2) {
                    AppLog.debug1(
                            8,
                            LOG,
                            ": Start backoff timer (auto retry)");
                    ((AlarmTimers) timer).setTimer(
                            backoffTimer, BACKOFF_TIME_MS);
                } else {
                    startBackoffTimer();
                }
            } else if (error == 0) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        2,
                        extra);
                currentTransaction = null;
                processTransactions();
            } else if (error == 6) {
                currentTransaction.listener.onError(
                        currentTransaction,
                        8,
                        extra);
                currentTransaction = null;
                processTransactions();
            } else {
                currentTransaction.listener.onError(
                        currentTransaction, 1, extra);
                currentTransaction = null;
                processTransactions();
            }
        }
    }

    /**
     * Expiry of both the fixed retry delay and the exponential backoff delay leads here.
     */
    public final class BackoffTimer extends LocationClientOptions.BusyTimeout {
        public BackoffTimer() {
            // Label for this timer.
            this.name = "TpBackoffTimer";
        }

        @Override
        public void expired() {
            AppLog.debug1(
                    8,
                    LOG,
                    ": backoff timer expired");
            // Retries from whatever state is current: a paused processor stays paused, and a
            // processor in backoff becomes busy once the retried transaction starts.
            processTransactions();
        }
    }
}
