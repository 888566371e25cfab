/*
 * Builds two X509 trust managers from the platform's default TrustManagerFactory algorithm, one
 * over the default trust store and one over the supplied KeyStore, and delegates to both. The
 * client and server checks try the default manager first and consult the store manager only when
 * the first throws CertificateException, so the store manager's exception is the one the caller
 * receives. The accepted issuers are the two lists joined.
 */
package b.a.a.a.thales;

import com.milalia.eptt.jcommon.Debugger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Takes two different trust sources and combines them for simpler verification. If a certificate
 * matches _either_ then it's passed. If it matches neither then a CertificateException is thrown.
 */
public class CombinedTrustManager implements X509TrustManager
{

    public X509TrustManager defaultTrust;
    public X509TrustManager storeTrust;

    /**
     * Creates a trust manager using a keystore containing the trust certificates
     */
    public CombinedTrustManager(KeyStore store) throws KeyStoreException
    {
        try {
            // Passing null to init makes the factory use the platform's default trust store.
            defaultTrust = createTrustManager(null);
            storeTrust = createTrustManager(store);
        }
        catch (NoSuchAlgorithmException e) {
            Debugger.e("SCA", "Failed to create trust manager", e);
        }
    }

    public final X509TrustManager createTrustManager(KeyStore store)
            throws NoSuchAlgorithmException, KeyStoreException
    {
        String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlgorithm);
        factory.init(store);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        try {
            defaultTrust.checkClientTrusted(chain, authType);
        }
        catch (CertificateException e) {
            storeTrust.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        try {
            defaultTrust.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) {
            storeTrust.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        X509Certificate[] array1 = defaultTrust.getAcceptedIssuers();
        X509Certificate[] array2 = storeTrust.getAcceptedIssuers();
        // Copies the default issuers into a larger array, then places the store issuers after
        // them; for example, 3 and 2 issuers give 5, with the store issuers at indexes 3 and 4.
        X509Certificate[] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }
}
