/*
 * Feeds RemoteMessage data payloads and token refreshes to MyFirebaseMessagingService and checks
 * the notifications it posts and the token request it sends. Notifications are read back by id
 * from the shadowed NotificationManager. The token test points MainActivity.apiFirOnNewToken at a
 * local HTTPS server from MainActivityTest.startHttps, and tearDown resets the SSL factory that
 * helper replaced.
 */
package mivofen.ir.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Builds the service and runs onCreate, as the system would before delivering messages.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        new MainActivityTest().restoreDefaults();
    }

    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void newPmPostsNotificationThatOpensItsUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 bitmap, so a large icon width of 3 proves the downloaded image was used rather
        // than a default.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setBody(new okio.Buffer().write(png.toByteArray())));
        images.start();

        service.onMessageReceived(message("status", "new_pm", "title", "Title", "description", "Text",
                "url", "https://main-site.example/post/7", "number", "3", "sound", "off", "id", "42",
                "img", images.url("/icon.png").toString()));
        // Shut down before the asserts, so the icon must already have been fetched by the time
        // onMessageReceived returns.
        images.shutdown();

        // The id field, 42, is expected to become the notification id.
        Notification notification = notifications.getNotification(42);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals(service.getString(R.string.app_name), notification.getChannelId());
        assertEquals(3, notification.getLargeIcon().getBitmap().getWidth());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Feeding the saved tap intent back into MainActivity checks that the url field arrives as
        // the extra it loads.
        assertEquals("https://main-site.example/post/7",
                shadowOf(MainActivityTest.start(tap)).getLastLoadedUrl());
    }

    @Test
    public void onlyNewPmPostsAndAMissingIdMeansZero() {
        // A different status and a missing status both post nothing.
        service.onMessageReceived(message("status", "other", "title", "T", "id", "5"));
        service.onMessageReceived(message("title", "T", "id", "6"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        // With no id field the notification lands under id 0, and an img set to the text null
        // still posts.
        service.onMessageReceived(message("status", "new_pm", "title", "T", "img", "null"));
        assertEquals("T", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsSavedAndSentWithTheOlderOne() throws Exception {
        // Port 0 lets the system choose a free port.
        MockWebServer api = MainActivityTest.startHttps(0);
        MainActivity.apiFirOnNewToken = api.url("/api/onNewToken").toString();
        MySharedPref pref = new MySharedPref(service);
        // Before any token is saved, the stored value reads as -.
        assertEquals("-", pref.getToken());

        service.onNewToken("first");
        assertEquals("first", pref.getToken());
        // There is no earlier token, so the first one is only saved and nothing is sent.
        assertEquals(0, api.getRequestCount());

        service.onNewToken("second");
        RecordedRequest request = api.takeRequest(5, TimeUnit.SECONDS);
        // The second refresh sends the new and the previous token as query parameters, then
        // replaces the stored one.
        assertEquals("GET /api/onNewToken?newToken=second&lstToken=first HTTP/1.1", request.getRequestLine());
        assertEquals("second", pref.getToken());
        api.shutdown();
    }
}
