/*
 * Starts MainActivity under Robolectric and checks what it loads and how its MediaWebView passes
 * window visibility on to WebView. It also checks that the crash handler MainActivity installs
 * posts a report over HTTPS before passing the exception on. Other test classes reuse start and
 * startHttps. restoreDefaults undoes the process-wide SSL factory and default handler that these
 * helpers and tests change.
 */
package mivofen.ir.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.WindowVisibilityShadow.class)
public class MainActivityTest {

    /** Records the window visibility that reaches WebView itself. */
    @Implements(WebView.class)
    public static class WindowVisibilityShadow extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instance; each test sets it to null first,
         * so a value left over from an earlier dispatch can't pass the check.
         */
        static Integer received;

        @Implementation
        protected void onWindowVisibilityChanged(int visibility) {
            received = visibility;
        }
    }

    /**
     * Captured once at class load, before any test swaps the default factory.
     */
    private static final SSLSocketFactory defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Taken when the test instance is built, so it is the handler that was current before the test
     * body runs.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /** Starts MainActivity as Android does and returns its web view. */
    static MediaWebView start(Intent intent) {
        // setup() drives create, start and resume, so onCreate has run and the web view is the
        // content root's only child.
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        return (MediaWebView) content.getChildAt(0);
    }

    /** A local TLS server for localhost and log-site.example that HttpsURLConnection trusts. */
    static MockWebServer startHttps(int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("log-site.example")
                .build();
        // Process-wide: from here on every HttpsURLConnection trusts only the held certificate,
        // which is why restoreDefaults puts the saved factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        // false means serve TLS directly rather than first expecting a proxy CONNECT tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        // One empty 200 response, enough for the single request each caller expects.
        server.enqueue(new MockResponse());
        server.start(InetAddress.getByName("localhost"), port);
        return server;
    }

    @After
    public void restoreDefaults() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void startsOnTheBaseUrlAndStaysVisibleWhenItsWindowIsHidden() {
        MediaWebView webView = start(null);
        assertEquals("https://main-site.example", org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl());

        // Dispatching INVISIBLE must reach WebView as VISIBLE, and GONE must not reach it at all.
        WindowVisibilityShadow.received = null;
        webView.dispatchWindowVisibilityChanged(View.INVISIBLE);
        assertEquals(Integer.valueOf(View.VISIBLE), WindowVisibilityShadow.received);

        WindowVisibilityShadow.received = null;
        webView.dispatchWindowVisibilityChanged(View.GONE);
        assertNull(WindowVisibilityShadow.received);
    }

    @Test
    public void uncaughtExceptionIsPostedToTheLogHostThenHandedToTheDefaultHandler() throws Exception {
        // Port 443 so the report's URL carries no explicit port and the Host header reads just
        // log-site.example.
        MockWebServer logHost = startHttps(443);
        Throwable[] handedOn = new Throwable[1];
        // Set before start, so MainActivity's instanceof check finds a foreign handler and
        // installs its own, which is expected to forward to this one. The array lets the lambda
        // store what it received.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        try {
            start(null);
            IllegalStateException crash = new IllegalStateException("boom");
            // Called directly on the test thread rather than through a real crash, so the test
            // process survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);

            // Waits up to five seconds and then returns null, which fails on the next line.
            RecordedRequest request = logHost.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /charts/appLog.php HTTP/1.1", request.getRequestLine());
            assertEquals("log-site.example", request.getHeader("Host"));
            String body = request.getBody().readUtf8();
            assertTrue(body, body.startsWith("file=MyUncaughtExceptionHandler&"));
            // The body must hold a numeric line and a msg starting with '[' and this test class's
            // name, where the exception was built. userData must begin with VERSION_NAME:3.0.0 and
            // a pipe.
            assertTrue(body, body.matches(".*&line=\\d+&msg=\\[mivofen\\.ir\\.app\\.MainActivityTest\\..*"
                    + "&userData=VERSION_NAME:3\\.0\\.0\\|.*"));
        } finally {
            logHost.shutdown();
        }
    }
}
