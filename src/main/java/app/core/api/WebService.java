package app.core.api;

public interface WebService {

    interface WebServiceCallback {
        void onData(byte[] data);

        void onError(int id, int type, String desc);
    }

    /**
     * Data and errors arrive through this listener; the send methods themselves return only a
     * boolean.
     */
    void setListener(WebServiceCallback callbacks);

    void reset();

    void putParam(String key, String value);

    boolean removeParam(String key);

    void setMode(int mode);

    String getParam(String key);

    boolean isConnected();

    boolean sendRequest(String target, String body);

    boolean send(byte[] data);

    boolean isBusy();

    boolean abort(int id);
}
