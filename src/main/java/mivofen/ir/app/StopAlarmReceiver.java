package mivofen.ir.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * Stops the shared player and dismisses the notification whose ID arrives in the "id" extra. The
 * ID is 0 when that extra is missing.
 */
public class StopAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Cancel the notification (you need the notification ID from the intent)
            int notificationId = intent.getIntExtra("id", 0);

            // Check if MediaPlayer exists before attempting operations
            if (MediaPlayerManager.mediaPlayer != null) {
                try {
                    // Stop and release the MediaPlayer; release runs even when stop throws
                    MediaPlayerManager.mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    MediaPlayerManager.mediaPlayer.release();
                }
                // Cleared even when stop threw, so the next check never sees a released
                // player.
                MediaPlayerManager.mediaPlayer = null;
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(notificationId);
        }catch (Exception e){
            Log.d("jsConsole",e.getMessage());
        }
    }
}
