/*
 * Checks that a StopAlarmReceiver broadcast stops and clears the shared MediaPlayerManager player
 * and cancels the notification named by its id extra. Also checks that MyDatabaseHelper stores a
 * key's value, overwrites it on a second save and returns it on load.
 */
package mivofen.ir.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReceiverAndStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private void broadcastStop(int id) {
        // Posts a notification under the id first, so the assert below shows the receiver
        // cancelled it.
        manager.notify(id, new Notification.Builder(context, "alarm").setSmallIcon(R.drawable.ic_notif).build());
        context.sendBroadcast(new Intent(context, StopAlarmReceiver.class).putExtra("id", id));
        // The broadcast is delivered on the main looper, which must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(id));
    }

    @Test
    public void stopsReleasesAndClearsThePlayerAndCancelsTheNotification() {
        MediaPlayer player = new MediaPlayer();
        MediaPlayerManager.mediaPlayer = player;
        broadcastStop(7);
        assertNull(MediaPlayerManager.mediaPlayer);
        // END is the state after release(), so the player was released and not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // With no player set, the notification is still cancelled.
        broadcastStop(8);
    }

    @Test
    public void keyValueStoreReadsBackReplacesAndMissesAsEmpty() {
        MyDatabaseHelper store = new MyDatabaseHelper(context);
        store.saveToSQLite("theme", "dark");
        assertEquals("dark", store.loadFromSQLite("theme"));
        store.saveToSQLite("theme", "light");
        assertEquals("light", store.loadFromSQLite("theme"));
        // A key that was never saved reads as an empty string, not null.
        assertEquals("", store.loadFromSQLite("never-saved"));
    }
}
