/*
 * Base for network tasks that builds the TLS setup they connect with. The constructor sets up the
 * account store and the SDK for the given context. It then tries to build two SSLContext objects,
 * one from the api_console raw resource and one from the api_cloud raw resource. Each is built
 * only while Clock.wallClock() is at or below a fixed cutoff. Subclasses pass a connection and one
 * of these contexts to applySslFactory, which falls back to the platform default socket factory
 * when the context is null.
 */
package app.capture;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pro.userx.R;
import pro.userx.SdkInitializer;

public abstract class BaseTask {

    protected final Context context;

    protected SSLContext consoleSslContext;
    protected SSLContext cloudSslContext;

    public BaseTask(final Context context) {
        this.context = context;

        // The returned instance is discarded, so this call matters only for what getInstance does
        // with the context.
        AccountStore.getInstance(context);
        SdkInitializer.init(context);

        // Console first, then cloud; each loader catches its own errors, so a failure in one does
        // not stop the other or the constructor.
        loadConsoleSsl();
        loadCloudSsl();
    }

    private void loadCloudSsl() {
        // Past this fixed wall-clock cutoff the method returns at once and cloudSslContext stays
        // null, so applySslFactory uses the default socket factory.
        if (Clock.wallClock() > 1738972800000L) {
            return;
        }

        InputStream caInput = null;
        try {
            caInput = context.getResources().openRawResource(R.raw.api_cloud);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The certificates in this store are the ones the trust managers below are built from;
            // a null password loads the store without an integrity check.
            keyStore.load(caInput, null);

            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            this.cloudSslContext = SSLContext.getInstance("TLS");
            cloudSslContext.init(null, tmf.getTrustManagers(), null);

        } catch (Exception cause) {
            // A missing resource, bad store format or unknown algorithm ends up here; it is logged
            // and construction goes on.
            UserXLog.logErrorForcedDetailed("BaseTask", "Unable to init api_cloud ssl", cause);
        } finally {
            // caInput is still null if openRawResource threw, so the close is guarded.
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (Exception cause) {
                    cause.printStackTrace();
                }
            }
        }
    }

    private void loadConsoleSsl() {
        // Same cutoff as in loadCloudSsl; past it consoleSslContext stays null.
        if (Clock.wallClock() > 1738972800000L) {
            return;
        }
        InputStream caInput = null;
        try {
            caInput = context.getResources().openRawResource(R.raw.api_console);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(caInput, null);

            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            this.consoleSslContext = SSLContext.getInstance("TLS");
            consoleSslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception cause) {
            UserXLog.logErrorForcedDetailed("BaseTask", "Unable to init api_console ssl", cause);
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (Exception cause) {
                    cause.printStackTrace();
                }
            }
        }
    }

    /**
     * Only HTTPS connections get a socket factory set; plain HTTP connections are left as they are
     * and only logged.
     */
    protected void applySslFactory(final HttpURLConnection conn, final SSLContext sslContext) {
        if (conn instanceof HttpsURLConnection) {
            final HttpsURLConnection c = (HttpsURLConnection) conn;

            final SSLSocketFactory socketFactory;
            // A null context, for example past the cutoff or after a load error, falls back to the
            // process-wide default factory.
            if (sslContext == null) {
                UserXLog.logWarningTagged("BaseTask", "SSLContext is null! Using default SSL socket factory!");
                socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            } else {
                UserXLog.logWarningTagged("BaseTask", "Initialized secured SSL socket factory");
                socketFactory = sslContext.getSocketFactory();
            }

            c.setSSLSocketFactory(socketFactory);
        } else {
            UserXLog.logWarningTagged("BaseTask", "Using http connection!");
        }
    }
}
