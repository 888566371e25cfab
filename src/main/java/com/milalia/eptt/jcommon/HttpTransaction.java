/*
 * Runs one HTTP GET or POST per start() on its own thread and reports the outcome to a
 * WebServiceCallback. Callers set the URL, method, headers, raw body or form fields and timeout,
 * then call start(). start() also takes a pending value from the NetworkTransport's Callback. The
 * worker builds the connection, sends the body and reads the whole response into one exact-size
 * array, then calls onData, or it calls onError with a numeric status. After the connection is
 * closed, the pending value is handed back to that Callback's onData. The runner field doubles as
 * the busy flag that blocks reconfiguration.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;
import app.core.api.WebService;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.net.ssl.SSLException;

/**
 * One HTTP request per start() on a background thread; open, setMethod, setPostData and
 * setHeader are refused while a runner exists, and reset() must be called before reusing the
 * object for a new request.
 */
public final class HttpTransaction implements WebService {

    /**
     * Decides the connect timeout and supplies the Callback whose pending value is carried across
     * each request.
     */
    private NetworkTransport transport = null;

    /**
     * Receives onData on success and onError on failure or cancel; it is called from the worker
     * thread, not from the thread that called start().
     */
    private WebService.WebServiceCallback listener = null;

    private URL url = null;
    /**
     * Non-null from start() until the worker clears it just before reporting; while it is set,
     * open, setMethod, setPostData, setHeader and start all return false.
     */
    private TransactionRunner runner = null;

    // 1 = POST, anything else = GET
    private int requestMethod = 0;
    /**
     * Read timeout in milliseconds, 60 seconds unless setTimeout changes it; the connect timeout
     * is chosen separately in run().
     */
    private int timeoutMs = 60 * 1000;

    /**
     * Applied after the built-in User-Agent property, so a caller's User-Agent entry replaces it.
     */
    private Hashtable<String, String> headers = new Hashtable<String, String>(8);

    /**
     * Raw request body; when set it is sent as-is with a Content-length header, and any form
     * fields are ignored.
     */
    private byte[] postData = null;
    /**
     * Form fields, sent URL-encoded only when postData is null; a repeated key keeps the last
     * value.
     */
    private Hashtable<String, String> postParams = new Hashtable<String, String>(8);

    /**
     * Set by close(); the worker checks it before the request, after the response code and after
     * reading, and reports status 3 when it is set.
     */
    private boolean cancelled = false;

    /**
     * Value taken from the transport's Callback at start() and given back to that Callback's
     * onData once the worker finishes.
     */
    private Object pendingData = null;

    public HttpTransaction(NetworkTransport transport) {
        super();
        this.transport = transport;
    }

    @Override
    public void reset() {
        // Returns every request setting to its default so the object can be reused; dropping
        // runner lets configuration and start() be accepted again but does not stop a thread
        // already running.
        url = null; requestMethod = 0; cancelled = false; pendingData = null;
        postParams.clear(); postData = null; headers.clear();
        if (runner != null) {
            AppLog.debug0(1, "HTTP: transaction not null. clearing anyways.");
            runner = null;
        }
    }

    @Override
    public void setListener(WebService.WebServiceCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean open(String url) {
        if (runner != null) {
            AppLog.debug0(1, "HTTP: Already doing a transaction");
            return false;
        }

        try {
            this.url = new URL(url);
        }
        catch (MalformedURLException e) {
            AppLog.debug1(2, "HTTP: BAD URL: ", e.toString());
            return false;
        }

        AppLog.debug1(32, "HTTP: URL: ", this.url);

        return true;
    }

    @Override
    public void setTimeout(int ms) {
        timeoutMs = ms;
    }

    @Override
    public boolean setPostData(byte[] data) {
        if (runner != null)
            return false;
        postData = data;
        return true;
    }

    @Override
    public void addFormField(String key, String data) {
        AppLog.debug3(32, "HTTP: addPostData: ", key, ":", data);
        // A null key or value is logged and dropped rather than stored, since Hashtable rejects
        // null keys and values.
        if (key != null && data != null)
             postParams.put(key, data);
        else
            AppLog.debug3(32, "HTTP: Fail addPostData: ", key, ":", data);
    }

    @Override
    public boolean setMethod(int type) {
        if (runner != null) {
            AppLog.debug0(1, "HTTP: Already doing a transaction");
            return false;
        }
        requestMethod = type;
        return true;
    }

    @Override
    public boolean setHeader(String key, String data) {
        if (runner != null)
            return false;
        if (key != null && data != null)
            headers.put(key, data);
        else
            return false;
        return true;
    }

    @Override
    public boolean start() {
        if (runner != null)
            return false;

        // The pending value is captured here, on the caller's thread, before the worker starts.
        NetworkTransport.Callback callback = transport.getState();

        if (callback != null)
            pendingData = callback.getData();

        runner = new TransactionRunner();
        // Clearing the flag here means a close() issued before start() has no effect on this run.
        cancelled = false;
        new Thread(runner, "HttpTransaction").start();

        return true;
    }

    @Override
    public boolean close() {
        // Only raises the flag; the worker notices it at its next check, so a blocked connect or
        // read runs until it finishes or times out.
        cancelled = true;
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String urlEncode(String s) {
        try {
            // Returns null only if the UTF-8 charset is unavailable.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public final class TransactionRunner implements Runnable {

        private TransactionRunner() {}

        @Override
        public void run() {
            int sockStatus = -1;
            int sockStatusDetail = 0;
            String sockStatusString = null;
            byte[] readBuffer = null;
            HttpURLConnection connection = null;

            // A missing URL, because open never succeeded or reset ran, is reported as status 0
            // without opening a connection.
            if (url == null) {
                AppLog.debug0(8, "HTTP: Bad URL");
                // runner is cleared before the callback so the listener can reconfigure and start
                // again from inside onError.
                HttpTransaction.this.runner = null;
                HttpTransaction.this.listener.onError(0, 0, "Bad URL");
                return;
            }
            try {

                boolean abort = false;
                connection = (HttpURLConnection)url.openConnection();

                // Single pass; every exit leaves through a break.
                while (!cancelled && !abort) {

                    if (connection == null)
                        break;

                    AppLog.debug1(32, "HTTP: Got an URL connection: ", url.toString());

                    // The connect timeout is 20 seconds when the transport reports status code 20,
                    // otherwise 10 seconds.
                    int connectTimeout = 10 * 1000;
                    if (transport.isSuccess())
                        connectTimeout = 20 * 1000;
                    connection.setConnectTimeout(connectTimeout);

                    connection.setReadTimeout(timeoutMs);
                    connection.setDoInput(true);

                    connection.setInstanceFollowRedirects(true);
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);

                    AppLog.debug1(8, "HTTP: Set method: ", (requestMethod == 1 ? "POST" : "GET"));
                    // Any method value other than 1 leaves HttpURLConnection's default GET.
                    if (requestMethod == 1) {
                        connection.setDoOutput(true);
                        try {
                            connection.setRequestMethod("POST");
                        }
                        catch (ProtocolException e) {
                            AppLog.debug1(8, "HTTP: ProtocolException: ", e);
                            sockStatus = 0;
                            sockStatusString = e.toString();
                            break;
                        }
                    }

                    AppLog.debug0(8, "HTTP: Set properties");
                    connection.setRequestProperty("User-Agent", "android");

                    if (headers.size() > 0) {
                        for (String hlk : headers.keySet()) {
                            String hlv = headers.get(hlk);
                            AppLog.debug3(32, "HTTP: Add property ", hlk, "=", hlv);
                            connection.setRequestProperty(hlk, hlv);
                        }
                    }

                    if (postData != null) {
                        String l = String.valueOf(postData.length);
                        AppLog.debug1(8, "HTTP: PostDataLen: ", l);
                        // Content-length is declared only for a raw body; form fields go out
                        // without it.
                        connection.setRequestProperty("Content-length", l);
                    }

                    AppLog.debug1(8, "RN: Connect using protocol ", url.getProtocol());
                    connection.connect();

                    // The body is written after connect(); when both a raw body and form fields
                    // exist, only the raw body is sent.
                    if (postData != null || postParams.size() > 0) {

                        AppLog.debug6(32, "HTTP: Sending post data: ", postData, " [", (postData != null ? postData.length : 0), " bytes], postDataNames: [", postParams.toString(), "]");

                        DataOutputStream os = new DataOutputStream(connection.getOutputStream());

                        if (postData != null) {
                            AppLog.debug0(8, "HTTP: Sending post data: socket.postData ! null");
                            os.write(postData);
                        }
                        else {
                            boolean first = true;
                            // Pairs are joined as key=value with '&' between them, both sides
                            // UTF-8 URL-encoded (a value "x y" becomes x+y); the order follows
                            // Hashtable iteration, which is unspecified.
                            for (String byteData : postParams.keySet()) {

                                String value = postParams.get(byteData);
                                String encodedValue = URLEncoder.encode(value, "UTF-8");
                                String s = (first ? "" : "&") + URLEncoder.encode(byteData, "UTF-8") + "=" + encodedValue;

                                AppLog.debug1(32, "HTTP: Write PostData: ", s);

                                os.writeBytes(s);
                                first = false;
                            }
                        }
                    }

                    AppLog.debug0(8, "HTTP: Get response code");
                    // getResponseCode() sends the request and waits for the status line, so the
                    // cancel check after it catches a close() made in the meantime.
                    int responseCode = connection.getResponseCode();
                    sockStatusDetail = responseCode;

                    if (cancelled)
                        break;

                    AppLog.debug1(8, "HTTP: Response code: ", responseCode);

                    // Only 200 counts as success; any other code, including other 2xx codes, is
                    // reported as status 4 with the code as detail.
                    if (responseCode != 200) {
                        AppLog.debug1(1, "HTTP: HttpTransactionFailure: ", responseCode);
                        sockStatus = 4;
                        sockStatusString = "HTTP Error";
                        break;
                    }

                    /* If the Content-Length can't be found, we allocate a temp buffer of 64K and read
                     * into it as the data comes in.  Anytime that buffer is full, we'll allocate a whole
                     * new one, another 64k bigger, and copy the old data into the new one and restart
                     * the read at the offset of the new buffer.
                     */
                     AppLog.debug0(8, "HTTP: Read data");

                     final int kBufChunkSize = 64 * 1024;

                     int bytesInBuf = 0, bufRemaining = 0;
                     InputStream is = connection.getInputStream();
                     int contentLength = connection.getContentLength();
                     boolean done = false;

                     // If we got a length, allocate a buffer of that size (at most 64k to start) to
                     // read into, growing it as data arrives.  Otherwise we just create one of 64k
                     // and make more as needed.
                     AppLog.debug1(8, "HTTP: ContentLength: ", contentLength);
                     if (contentLength > 0) {
                         AppLog.debug1(8, "HTTP: Use actual content length of ", contentLength);
                         // A known length such as 150000 starts the buffer at 65536 bytes; an
                         // unknown length (-1) or zero starts it at 64K.
                         int initialSize = Math.min(contentLength, kBufChunkSize);
                         readBuffer = new byte[initialSize];
                         bufRemaining = initialSize;
                     }
                     else {
                         AppLog.debug0(8, "HTTP: Use 64k tmp buffer");
                         readBuffer = new byte[kBufChunkSize];
                         bufRemaining = kBufChunkSize;
                     }

                     while (!done) {

                         // Reads into the free tail of the buffer; with contentLength 150000 the
                         // buffer grows 65536 → 131072 → 150000 (capped at the length), and
                         // without a length it grows by 64K each time it fills.
                         int thisRead = is.read(readBuffer, bytesInBuf, bufRemaining);
                         if (thisRead < 0) {
                             done = true;
                         }
                         else {
                             bytesInBuf += thisRead;
                             // With no length, contentLength is -1 and never equals bytesInBuf, so
                             // only end of stream ends the loop.
                             if (bytesInBuf == contentLength) {
                                 done = true;
                             }
                             else {
                                 bufRemaining -= thisRead;
                                 if (bufRemaining == 0) {
                                     AppLog.debug0(8, "HTTP: allocate another 64k");
                                     int newSize = readBuffer.length + kBufChunkSize;
                                     if (contentLength > 0 && newSize > contentLength)
                                         newSize = contentLength;
                                     byte[] nb = new byte[newSize];
                                     System.arraycopy(readBuffer, 0, nb, 0, readBuffer.length);
                                     bufRemaining = newSize - readBuffer.length;
                                     readBuffer = nb;
                                 }
                             }
                         }
                     }

                     // An empty body counts as a failure and is reported as status 2 from the
                     // finally block.
                     if (bytesInBuf <= 0) {

                         abort = true;
                         sockStatus = 2;
                         break;
                     }
                     else {
                         // Trims the buffer so the listener gets exactly the bytes received.
                         if (bytesInBuf != readBuffer.length) {
                             // readBuffer is bigger that what we read.  copy out the data into a buffer
                             // thats the exact size
                            byte[] tmp = new byte[bytesInBuf];
                             System.arraycopy(readBuffer, 0, tmp, 0, bytesInBuf);
                             readBuffer = tmp;
                         }
                     }

                    if (cancelled)
                        break;

                    AppLog.debug1(8, "HTTP: Done: read ", Integer.toString(bytesInBuf));
                    // runner is cleared before onData; sockStatus is still -1 here, so the
                    // finally block does not also report a failure.
                    runner = null;
                    HttpTransaction.this.listener.onData(readBuffer);
                    break;
                }
            }
            catch (SSLException e) {
                sockStatus = 5;
                AppLog.debug1(8, "HTTP: SSLException: ", e);
                AppLog.exception(e);
                sockStatusString = e.toString();
            }
            catch (SocketTimeoutException e) {
                sockStatus = 6;
                AppLog.debug1(8, "HTTP: SocketTimeoutException: ", e);
            }
            catch (Exception e) {
                AppLog.debug1(8, "HTTP: Exception: ", e);
                sockStatus = 0;
                sockStatusString  = e.toString();
            }
            finally {

                // Runs on every exit and always releases the connection first. Cancellation then
                // takes priority over any recorded status. A status of -1 without a cancel means
                // onData has already reported.
                if (connection != null)
                    connection.disconnect();

                if (cancelled) {
                    runner = null;
                    HttpTransaction.this.listener.onError(3,  0, null);
                } else if (sockStatus >= 0) {
                    runner = null;
                    HttpTransaction.this.listener.onError(sockStatus,  sockStatusDetail, sockStatusString);
                }

                // The pending value is returned whether the request succeeded, failed or was
                // cancelled, and only once, since it is nulled after delivery.
                NetworkTransport.Callback callback = transport.getState();

                if (callback != null && pendingData != null) {
                    callback.onData(pendingData);
                    pendingData = null;
                }
            }
        }
    }
}
