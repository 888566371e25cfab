/*
 * Declares an HTTP transaction with calls to open a URL, set the method, headers, timeout, post
 * data and form fields, and start or close it. Data and errors are passed to the
 * WebServiceCallback given to setListener.
 */
package app.core.api;

public interface WebService {

    interface WebServiceCallback {
        void onData(byte[] data);

        void onError(int id, int type, String desc);
    }

    void setListener(WebServiceCallback callbacks);

    void reset();

    boolean open(String url);

    void setTimeout(int ms);

    boolean setPostData(byte[] data);

    void addFormField(String key, String value);

    boolean setMethod(int type);

    boolean setHeader(String key, String value);

    boolean start();

    boolean close();

    String urlEncode(String s);
}
