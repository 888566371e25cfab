/*
 * Fetches configuration from a server through a transaction processor and acts on what comes back.
 * The four request methods each submit a POST transaction that reports to the single shared
 * responseHandler, and each sets awaitingToken first so that onData knows how to parse the body:
 * as an access token after requestAccessToken, or as a configuration after the others. A
 * configuration response is routed to one of three paths. A provision config is stored and then
 * used to fetch the configuration again. An OAuth-only config alerts the service listeners with a
 * sign-in URL. A valid user config is checked, installed on the call manager and followed by
 * certificate handling. Every outcome is reported through the listener, which each callback casts
 * to CallManager.ConfigUpdateListener.
 */
package app.config.update;

import app.callbacks.SessionListener;
import app.callmanager.CallManager;
import transaction.processor.TransactionProcessor;
import app.audio.routing.ConfigManager;
import app.audio.routing.CoreEventListener;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;
import app.audio.routing.ConfigUpdateTask;
import app.core.api.AppLog;
import app.core.api.ResponseParser;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

import java.util.ArrayList;
import java.util.Hashtable;

public final class ConfigUpdater {

    /**
     * Every request sets the device token on this processor immediately before submitting to it.
     */
    public TransactionProcessor httpService;
    /**
     * Supplies the ECDSA public key that requests send as a hex-encoded PublicKey header.
     */
    public VoicePrivacyManager keyProvider;
    public ResponseParser responseParser;
    /**
     * Written by every request method just before it submits, so the flag describes only the most
     * recently submitted request when a response is parsed.
     */
    public boolean awaitingToken = false;

    /**
     * Every call site casts the listener to CallManager.ConfigUpdateListener, so a Listener of any
     * other type throws ClassCastException at the first callback.
     */
    public interface Listener {
        void onFailure(int code, String message);

        void onServerError(int code, String detail);
    }

    /**
     * Stays null until assigned. It must be set before any response arrives, and before
     * requestConfigWithKey runs without a public key, because those paths call it without checking
     * for null.
     */
    public Listener listener = null;

    /**
     * A single handler instance serves every transaction that this class submits.
     */
    public ResponseHandler responseHandler = new ResponseHandler();

    public final class ResponseHandler implements TransactionProcessor.TransactionListener {

        @Override
        public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            String responseBody = Helpers.byteArrayToString(data);
            int length = responseBody.length();
            // Dumps the body only when bit 32 of the log filter is set, in slices of at most 1024
            // characters. For example, a 2500-character body is logged as slices of 1024, 1024 and
            // 452.
            if ((AppLog.getFilter() & 32) == 32) {
                AppLog.debug0(32, "CU: Got data: ");
                int txtIndex = 0;
                int h = 0;
                while (txtIndex < length) {
                    h = length - txtIndex;
                    if (1024 <= h) {
                        h = 1024;
                    }
                    AppLog.debug0(32, responseBody.substring(txtIndex, txtIndex + h));
                    txtIndex = txtIndex + h;
                }
            }

            // Only requestAccessToken sets awaitingToken; every other request takes the
            // configuration branch below.
            if (awaitingToken) {

                // A missing token, or a token without access_token, is reported as failure code 5.
                OauthAccessToken token = responseParser.parseAccessTokenResponse(responseBody);
                if (token == null || token.access_token == null) {
                    ((CallManager.ConfigUpdateListener) listener).onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
                } else {
                    CallManager.ConfigUpdateListener listener = (CallManager.ConfigUpdateListener) ConfigUpdater.this.listener;
                    CallManager callManager = listener.callManager;

                    AppLog.debug0(8, "CM: Got access token. Try to get config");
                    // The token is used only while the call manager is running. Session state 10
                    // is set here, and the provision branch below checks for that value to decide
                    // whether to defer a save.
                    if (callManager.running) {
                        callManager.setSessionState(10);
                        callManager.stopRunning();
                        // No extra params or headers are passed, so access_token is the only
                        // posted value.
                        callManager.accessClient.requestWithAccessToken(callManager.configuration.oauthConfig.configUrl, callManager.provisionInfo.deviceToken, token.access_token, null, null);
                    } else {
                        AppLog.debug0(2, "CM: Core not running. Drop access token.");
                    }
                }

            } else {
                // A non-null failure means the server answered with an error description rather
                // than a configuration.
                Configuration config = new Configuration();
                WebserviceFailureResponse.Failure failure = responseParser.parseConfigurationFile(config, responseBody);

                // When the parsed encoding differs from the current system encoding, the body is
                // parsed once more into a fresh Configuration. The second result is kept whatever
                // encoding it reports.
                if (failure == null && !config.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
                    AppLog.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ", config.encoding, " != ", Helpers.getSystemEncoding());

                    config = new Configuration();
                    failure = responseParser.parseConfigurationFile(config, responseBody);
                }

                // The failure's code is passed on, together with its details value, or null if
                // there are no details.
                if (failure != null) {
                    ((CallManager.ConfigUpdateListener) listener).onServerError(failure.code, failure.details != null ? failure.details.value : null);
                } else {

                    // This branch is taken only when the provision info carries a configUrl.
                    // Otherwise control falls through to the OAuth and user-config checks.
                    if (config.provisionInfo != null) {
                        AppLog.debug0(8, "CU: Got provision config");
                        final Configuration.ProvisionInfo provisionInfo = config.provisionInfo;
                        if (provisionInfo.configUrl != null) {
                            CallManager.ConfigUpdateListener listener = (CallManager.ConfigUpdateListener) ConfigUpdater.this.listener;
                            CallManager callManager = listener.callManager;
                            AppLog.debug1(32, "CM: provisionConfigInd: ", provisionInfo);
                            if (callManager.running) {
                                callManager.provisionInfo = provisionInfo;
                                CoreEventListener el = (CoreEventListener) listener.callManager.sessionListener;
                                CoreServiceManager core = el.core;

                                // While the core's session state is 10, the save is deferred by
                                // setting provisionDirty. saveProvisionConfigIfDirty in the OAuth
                                // branch later writes it.
                                boolean canSave = (core.getSessionState() != 10);
                                ConfigManager config1 = core.configManager;

                                // The lock on the config manager makes the provisionInfo
                                // assignment and the save, or the dirty mark, happen as one step.
                                synchronized (config1) {
                                    // 31 has bit 32 clear, so from here on the chunked body dump
                                    // in onData no longer runs.
                                    AppLog.setFilter(31);
                                    config1.provisionInfo = provisionInfo;

                                    if (canSave) {
                                        config1.saveProvisionConfig();
                                    } else {
                                        config1.provisionDirty = true;
                                    }
                                }

                                // The response to this fetch comes back to this same handler as a
                                // new configuration.
                                callManager.accessClient.requestConfigWithKey(provisionInfo.configUrl, provisionInfo.deviceToken);
                            } else {
                                AppLog.debug0(2, "CM: Core not running. Drop provision config.");
                            }
                            // The branch returns whether or not the core was running, so a
                            // provision config is never also treated as a user config.
                            return;
                        }

                    }

                    boolean validUserConfig = config.isValid();

                    // The OAuth path runs only when the config fails isValid but still holds a
                    // valid OAuth configuration.
                    if (!validUserConfig && Helpers.isValidOAuthConfig(config)) {
                        CallManager.ConfigUpdateListener listener = (CallManager.ConfigUpdateListener) ConfigUpdater.this.listener;
                        CallManager callManager = listener.callManager;

                        final Configuration.OauthConfig oauth;
                        AppLog.debug1(32, "CM: oauthConfigInd: ", config);
                        if (callManager.running) {
                            callManager.configuration = config;
                            Helpers.setSystemEncoding(config.encoding);
                            final String oauthUrl;
                            final String responseType;
                            // Session state 15 is set and the retry count restarted before the
                            // listeners are alerted.
                            callManager.setSessionState(15);
                            callManager.retryCount = 0;
                            SessionListener.SessionStateListener l = callManager.sessionListener;

                            oauth = config.oauthConfig;

                            oauthUrl = oauth.oauthUrl;
                            // A non-empty accessUrl selects "code", which is exchanged later
                            // through requestAccessToken. A null or empty accessUrl selects
                            // "token".
                            responseType = oauth.accessUrl != null && oauth.accessUrl.length() != 0 ? "code" : "token";

                            CoreEventListener coreEventListener = (CoreEventListener) l;
                            Debugger.i("MO", "userAuthenticationRequired: url=" + oauthUrl);

                            ConfigManager manager = coreEventListener.core.configManager;
                            // Flushes a provision save that was deferred while the session state
                            // was 10.
                            manager.saveProvisionConfigIfDirty();

                            CoreServiceManager core = coreEventListener.core;
                            AppLog.setFilter(31);

                            // The URL and the response type are kept on the core before listeners
                            // are notified.
                            core.pendingCode = oauthUrl;
                            core.pendingAddress = responseType;

                            ArrayList<ServiceListener> listeners = coreEventListener.listeners;
                            synchronized (listeners) {
                                if (!coreEventListener.listeners.isEmpty()) {
                                    // The listeners are copied to an array under their lock, and
                                    // onAlert is called for each element of that copy.
                                    final ServiceListener[] array = coreEventListener.listeners.toArray(new ServiceListener[0]);
                                    for (int i = 0, arrayLength = array.length; i < arrayLength; i++) {
                                        final ServiceListener serviceListener = array[i];
                                        serviceListener.onAlert(oauthUrl, responseType);
                                    }
                                }
                            }


                        } else {
                            AppLog.debug0(2, "CM: Core not running. Drop oauth config.");
                        }
                        return;
                    }

                    if (validUserConfig) {

                        // When feature key 10 is set, feature key 9 is forced off before the
                        // config is installed.
                        if (config.featureKeys[10]) {
                            config.featureKeys[9] = false;
                        }


                        CallManager.ConfigUpdateListener listener = (CallManager.ConfigUpdateListener) ConfigUpdater.this.listener;

                        CallManager callManager = listener.callManager;

                        AppLog.debug1(32, "CM: userConfigInd: ", config);
                        if (callManager.running) {

                            // The userId check applies only when the protocol version is 12 or
                            // higher; older versions accept a config without a positive userId.
                            if (!((callManager.protocol.protocolVersion < 12 || config.userId > 0) && config.username != null && config.userToken >= 0 && config.serverName != null && config.serverPort > 0 && config.serverUrl != null && config.globalToken >= 0)) {
                                // A config that fails the field checks is reported as error 10 and
                                // leaves the current configuration untouched.
                                CoreEventListener l = (CoreEventListener) callManager.sessionListener;
                                l.onError(10, "Bad config");

                            } else {
                                // The previous configuration is compared with the new one. A
                                // listUrl change is checked first, and a serverUrl change only
                                // when listUrl is unchanged. Either change prunes the queue once,
                                // keeping only transactions matching 2.
                                if (callManager.configuration != null) {
                                    if (callManager.configuration.listUrl != null && !callManager.configuration.listUrl.equals(config.listUrl)) {
                                        AppLog.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
                                        callManager.transactionProcessor.keepTransactions(new int[]{2});
                                    } else if (callManager.configuration.serverUrl != null && !callManager.configuration.serverUrl.equals(config.serverUrl)) {
                                        AppLog.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
                                        callManager.transactionProcessor.keepTransactions(new int[]{2});
                                    }
                                }

                                // The new config must be in place before the encoding is set, the
                                // password is filled and the features are configured, because
                                // those steps read callManager.configuration.
                                callManager.configuration = config;

                                Helpers.setSystemEncoding(config.encoding);

                                if (callManager.configuration.oauthConfig != null) {
                                    AppLog.debug0(8, "CM: This config has an oauthConfig");
                                }

                                // A config without a password takes one from the session listener
                                // instead.
                                if (callManager.configuration.password == null) {
                                    AppLog.debug0(8, "CM: password null in config. Get from upper layer");
                                    callManager.configuration.password = ((CoreEventListener) callManager.sessionListener).getPassword();
                                }

                                callManager.retryCount = 0;
                                CallManager.configureFeatures(callManager);

                                CoreEventListener coreEventListener = (CoreEventListener) callManager.sessionListener;
                                Debugger.i("MO", "storeConfiguration");
                                // Storing happens asynchronously on the main handler's thread, so
                                // it may finish after the certificate step below.
                                coreEventListener.mainHandler.post(new ConfigUpdateTask(coreEventListener, callManager.configuration));

                                // If certificates apply, the network layer reconnects; a
                                // certificate that did not install stops the session; otherwise
                                // the session is reset.
                                if (CallManager.applyCertificates(callManager)) {
                                    callManager.networkRetry.reconnect();
                                } else if (callManager.configuration.certificate != null) {
                                    CallManager.abort(callManager);
                                } else {
                                    CallManager.resetSession(callManager);
                                }
                            }
                        } else {
                            AppLog.debug0(2, "CM: Core not running. Drop user config.");
                        }
                        return;
                    }

                    // Reached when the config is neither a valid user config nor usable OAuth,
                    // including a provision config that has no configUrl.
                    if (!validUserConfig) {
                        ((CallManager.ConfigUpdateListener) ConfigUpdater.this.listener).onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
                    }
                }
            }
        }

        @Override
        public void onError(TransactionProcessor.Transaction transaction, int code, String message) {
            ((CallManager.ConfigUpdateListener) listener).onFailure(code, message);
        }

    }

    /**
     * The listener is not a constructor argument and must be assigned separately.
     */
    public ConfigUpdater(VoicePrivacyManager keyProvider, ResponseParser responseParser, TransactionProcessor httpService) {
        this.keyProvider = keyProvider;
        this.responseParser = responseParser;
        this.httpService = httpService;
    }

    /**
     * Posts page=configUpdate with a protocol-version header of 13. A missing public key is only
     * logged, and the request is still sent. The transaction skips signing and retries only when
     * retryAllowed is true.
     */
    public void requestConfig(String urlSuffix, String deviceToken, boolean retryAllowed) {
        Hashtable<String, String> pPostParams = new Hashtable<>(2);
        pPostParams.put("page", "configUpdate");

        byte[] publicKey = null;
        try {
            publicKey = ((VoicePrivacyManager) keyProvider).getEcDsaPublicKey();
        } catch (Exception e) {
            AppLog.exception(e);
        }

        Hashtable<String, String> pHeaders = new Hashtable<>(2);
        if (publicKey != null) {
            pHeaders.put("PublicKey", Helpers.toHexString(publicKey));
        } else {
            AppLog.debug0(2, "CU: public key null");
        }
        // This header is sent by requestConfig alone; the other request methods do not add it.
        pHeaders.put("PROTOCOL_VERSION", Integer.toString(13));

        Hashtable<String, String> pAccepts = new Hashtable<>(1);
        pAccepts.put("ACCEPT", "application/json");

        httpService.setDeviceToken(deviceToken);
        awaitingToken = false;
        TransactionProcessor.Transaction tx = new TransactionProcessor.PostTransaction(urlSuffix, pPostParams, pHeaders, pAccepts, responseHandler);
        tx.transactionId = 16384;
        tx.retryable = retryAllowed;
        tx.skipSigning = true;
        httpService.submit(tx);
    }

    /**
     * Unlike requestConfig, this method requires the public key. Without one it reports server
     * error 3 and submits nothing. It posts no form parameters and is never retried.
     */
    public void requestConfigWithKey(String name, String deviceToken) {
        Hashtable<String, String> pHeaders = new Hashtable<>(2);
        byte[] publicKey = null;
        try {
            publicKey = ((VoicePrivacyManager) keyProvider).getEcDsaPublicKey();
        } catch (Exception e) {
            AppLog.exception(e);
        }
        if (publicKey != null) {
            pHeaders.put("PublicKey", Helpers.toHexString(publicKey));
        } else {
            AppLog.debug0(2, "CU: public key null");
            ((CallManager.ConfigUpdateListener) listener).onServerError(3, null);
            return;
        }

        Hashtable<String, String> pAccepts = new Hashtable<>(1);
        pAccepts.put("ACCEPT", "application/json");

        httpService.setDeviceToken(deviceToken);
        awaitingToken = false;
        TransactionProcessor.Transaction tx = new TransactionProcessor.PostTransaction(name, null, pHeaders, pAccepts, responseHandler);
        tx.transactionId = 16384;
        tx.retryable = false;
        httpService.submit(tx);
    }

    public void requestWithAccessToken(String name, String deviceToken, String accessToken, Hashtable<String, String> params, Hashtable<String, String> headers) {
        // The count only sizes the table. Because params is added after access_token, a params
        // entry named access_token replaces the token.
        int numParams = 2 + (params != null ? params.size() : 0);
        Hashtable<String, String> pPostParams = new Hashtable<>(numParams);
        pPostParams.put("access_token", accessToken);
        if (params != null) {
            pPostParams.putAll(params);
        }

        Hashtable<String, String> pAccepts = new Hashtable<>(1);
        pAccepts.put("ACCEPT", "application/json");
        // Caller headers are merged into the accept table, so a caller ACCEPT entry replaces
        // application/json.
        if (headers != null) {
            pAccepts.putAll(headers);
        }

        httpService.setDeviceToken(deviceToken);
        awaitingToken = false;
        // The access token and params go in the third constructor argument, the position
        // requestConfig uses for its headers.
        TransactionProcessor.Transaction tx = new TransactionProcessor.PostTransaction(name, null, pPostParams, pAccepts, responseHandler);
        tx.transactionId = 16386;
        tx.retryable = true;
        httpService.submit(tx);
    }

    /**
     * Exchanges the OAuth sign-in's authorization code for an access token at the configuration's
     * access URL; the token response then fetches the configuration (requestWithAccessToken).
     */
    public void requestAccessToken(String accessUrl, String deviceToken, String code) {
        Hashtable<String, String> pPostParams = new Hashtable<>(2);
        pPostParams.put("grant_type", "authorization_code");
        pPostParams.put("code", code);
        Hashtable<String, String> pAccepts = new Hashtable<>(1);
        pAccepts.put("ACCEPT", "application/json");
        httpService.setDeviceToken(deviceToken);
        // Setting the flag makes onData parse the reply as an access token. Any request submitted
        // before the reply arrives clears it again.
        awaitingToken = true;
        TransactionProcessor.Transaction tx = new TransactionProcessor.PostTransaction(accessUrl, null, pPostParams, pAccepts, responseHandler);
        // This uses the same transaction id and retry setting as requestWithAccessToken, the call
        // that the token response triggers.
        tx.transactionId = 16386;
        tx.retryable = true;
        httpService.submit(tx);
    }
}
