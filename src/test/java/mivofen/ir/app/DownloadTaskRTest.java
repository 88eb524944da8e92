/*
 * Drives DownloadTaskR end to end through the download listener of MainActivity's web view, with a
 * MockWebServer serving the file. Each test checks where the bytes land, which content URI the
 * resulting notification opens, and what a failed fetch leaves behind. setUp clears FileProvider's
 * cached roots and makes AsyncTask work run inline, so download can drain the main looper and find
 * exactly one notification. The last test calls getMimeType directly to check the order in which
 * extensions are looked up.
 */
package mivofen.ir.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskRTest {
    /**
     * Starts with the PDF header and is saved under a .pdf name, so the tap intent's type is
     * expected to come out as application/pdf.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically; each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private; without setAccessible the get below throws IllegalAccessException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Runs doInBackground at execute(); the main looper then runs the rest.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binds a free local port; tests take their URLs from server.url, so the port never needs
        // to be known in advance.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts a download through MainActivity's web view and returns the notification it ends in. */
    private Notification download(String url) {
        MediaWebView webView = MainActivityTest.start(null);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        // Advances the main looper's clock by three seconds, running onPostExecute and anything
        // posted with a delay up to then, before the notifications are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one: a second notify or none at all both fail here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void assertOpensFile(Notification notification, File file, String uri) throws Exception {
        assertEquals("دانلود انجام شد", notification.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        // The PendingIntent is inspected through its shadow, which keeps the Intent it wraps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(uri, tap.getDataString());
        assertEquals("application/pdf", tap.getType());
    }

    @Test
    public void downloadsIntoPublicDownloadsWhenStorageIsMounted() throws Exception {
        Path root = Files.createTempDirectory("storage");
        // The storage root and the public directory both point at the same temp folder, so the
        // file is expected at root/Download, named after the URL's last path segment.
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(PDF)));

        Notification notification = download(server.url("/files/report.pdf").toString());
        assertOpensFile(notification, root.resolve("Download/report.pdf").toFile(),
                "content://mivofen.ir.app.provider/downloads/report.pdf");
    }

    @Test
    public void downloadsIntoFilesDirWhenStorageIsNotMounted() throws Exception {
        // No external storage is set up here, so the task is expected to fall back to the app's
        // files dir and the provider's files root.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(PDF)));

        Notification notification = download(server.url("/files/report.pdf").toString());
        assertOpensFile(notification, new File(context.getFilesDir(), "report.pdf"),
                "content://mivofen.ir.app.provider/files/report.pdf");
    }

    @Test
    public void failedDownloadSaysSoAndLeavesNoFile() {
        // A 404 that still has a body checks that an error response is not written out as the
        // file.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

        Notification notification = download(server.url("/files/gone.pdf").toString());
        assertEquals("دانلود ناموفق بود", notification.extras.getString(Notification.EXTRA_TEXT));
        // A failed download gets no tap action, so contentIntent stays null.
        assertNull(notification.contentIntent);
        assertFalse(new File(context.getFilesDir(), "gone.pdf").exists());
    }

    @Test
    public void mimeTypeComesFromTheTableThenMimeTypeMap() {
        // txt is registered only in the shadowed MimeTypeMap, while pdf resolves without any
        // registration. Together the two asserts show the class's own table is tried first and
        // MimeTypeMap second. An extension known to neither gives null.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        DownloadTaskR task = new DownloadTaskR(context);
        assertEquals("application/pdf", task.getMimeType("/d/a.pdf"));
        assertEquals("text/plain", task.getMimeType("/d/a.txt"));
        assertNull(task.getMimeType("/d/a.unknownext"));
    }
}
