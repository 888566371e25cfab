/*
 * Reads vendor settings from manifest meta-data and swaps the process-wide default HTTPS socket
 * factory; setCaCertificate and clearCaCertificate share the saved platform factory under the
 * class lock, and clearCaCertificate only undoes a change made through setCaCertificate.
 */
package common.util;

import android.content.Context;

import app.util.ActivityResolver;

import b.a.a.a.thales.CombinedTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * App-wide helpers: vendor class names from the manifest meta-data, and an extra CA certificate
 * trusted by HTTPS connections (HttpTransaction opens them through HttpsURLConnection) on top of
 * the system trust anchors, until it is cleared again.
 */
public final class AppUtils {

    /** The platform socket factory, kept so clearCaCertificate can restore it. */
    private static SSLSocketFactory defaultSocketFactory;

    /**
     * No instances; every member is static.
     */
    private AppUtils() {
    }

    /** The meta-data string under key, for example a generic receiver's class name. */
    public static String getConfigString(Context context, String key) {
        return ActivityResolver.getMetaDataString(context, key);
    }

    /**
     * Trusts the certificate read from the stream (closed afterwards) in addition to the system
     * anchors for every later HTTPS connection.
     */
    public static synchronized void setCaCertificate(InputStream certificateStream)
            throws GeneralSecurityException, IOException {
        Certificate certificate;
        try {
            // Parses a single X.509 certificate; the finally block closes the stream even when
            // parsing throws, so callers need not close it.
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
        } finally {
            certificateStream.close();
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, which has to happen before an entry
        // can be added.
        store.load(null, null);
        // Each call builds a new store that holds only this certificate, under the alias "ca", so
        // a certificate from an earlier call is not kept.
        store.setCertificateEntry("ca", certificate);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers no client certificate is offered, and the null SecureRandom takes
        // the default.
        sslContext.init(null, new TrustManager[] { new CombinedTrustManager(store) }, null);
        // Saved only on the first call, so a second call without a clear in between does not
        // record the first custom factory as the platform one.
        if (defaultSocketFactory == null) {
            defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        // Applies to HttpsURLConnection instances created after this line; connections made
        // earlier keep their factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /** Goes back to the system trust anchors only. */
    public static synchronized void clearCaCertificate() {
        // Does nothing when no certificate was set; resetting the field to null lets a later
        // setCaCertificate save the platform factory again.
        if (defaultSocketFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            defaultSocketFactory = null;
        }
    }
}
