/*
 * Handles Firebase Cloud Messaging callbacks. When a new token arrives, it reads the previous
 * token from the "userData" preferences, sends both tokens to a server endpoint when there is a
 * previous one, and then stores the new token through MySharedPref. A data message is shown as a
 * notification only when its "status" is "new_pm". Its title, description, url, img, sound, number
 * and id fields build a notification that opens MainActivity. Every failure is caught, and a toast
 * appears only when isDEBUGER is true.
 */
package mivofen.ir.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String baseUrl = "https://main-site.example";
    /**
     * False by default, so the catch blocks below swallow errors without any toast.
     */
    public  Boolean isDEBUGER =false;
    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onNewToken(String s) {
        try {
            super.onNewToken(s);
            MySharedPref sharedPref = new MySharedPref(this);
            SharedPreferences sharedPreferences = getSharedPreferences("userData", Context.MODE_PRIVATE);
            // This is the same preferences file and key that MySharedPref writes. On the first
            // token there is no previous one, so nothing is sent.
            String lastToken = sharedPreferences.getString("localDta_TOKEN_FIR", null);
            if (lastToken!=null){
                SendTokenToServer(s,lastToken);
            }
            // Saved after the send so lastToken above is always the older token.
            sharedPref.saveToken(s);
        }catch (Exception e){
            if(isDEBUGER){
                Toast.makeText(getApplicationContext(),"57:"+e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            }

    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String theType = "";
            if (remoteMessage.getData() != null){
                Map<String, String> data = remoteMessage.getData();

                // A missing "status" becomes "", which, like any value other than "new_pm", leaves
                // the message unshown.
                theType = (data.get("status") != null) ? data.get("status") : "";
            }
            if(theType.equals("new_pm")){
                sendNotification(remoteMessage);

            }
        }catch (Exception e){
            if(isDEBUGER){
                Toast.makeText(getApplicationContext(),"76:"+e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            }

    }
    private void sendNotification(RemoteMessage remoteMessage) {
        try {
            Log.d("token", "oji");
            Map<String, String> data = remoteMessage.getData();

            String title = data.get("title");
            String text = data.get("description");

            Intent intent = new Intent(this, MainActivity.class);
            if (data.get("url") != null){
                intent.putExtra("URL", data.get("url"));
                // PendingIntent matching ignores extras but compares the action. A unique action
                // therefore stops request code 0 from reusing an earlier PendingIntent that
                // carries an older URL.
                intent.setAction(Long.toString(System.currentTimeMillis()));
            }

            // The flags start MainActivity in a new task and clear that task's existing
            // activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent;
            // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is used there.
            // Older versions use FLAG_ONE_SHOT, which makes the intent usable only once.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
                pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }
            else{
                pIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);
            }
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,  getString(R.string.app_name));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                int importance = NotificationManager.IMPORTANCE_HIGH;
                Log.d("notifr", "b" + importance);
                NotificationChannel mChannel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), importance);
                mChannel.setDescription(text);
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                notificationBuilder.setChannelId(getString(R.string.app_name) + getString(R.string.app_name));
                // A non-numeric "number" makes parseInt throw, and the outer catch then drops the
                // whole notification; the same applies to "id" below.
                if (data.get("number") != null)
                    notificationBuilder.setNumber(Integer.parseInt(data.get("number")));

                // Channel sound and vibration are fixed when a channel id is first created. Later
                // messages with a different "sound" value therefore change only the builder flags,
                // not the channel.
                if ("on".equals(data.get("sound"))){
                    mChannel.enableVibration(true);
                }
                else{
                    notificationBuilder.setSilent(true);
                    notificationBuilder.setOnlyAlertOnce(true);
                    mChannel.enableVibration(false);
                    mChannel.setSound(null, null);
                }
                notificationManager.createNotificationChannel(mChannel);
                // A missing "img" key also passes this check. Its null then fails in new URL
                // inside getBitmapFromURL, which returns null, so no large icon is set.
                if (!"null".equals(data.get("img"))) {
                    notificationBuilder.setLargeIcon(getBitmapFromURL(data.get("img")));
                }
            }

            notificationBuilder.setSmallIcon(R.drawable.ic_notif);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setVibrate(new long[] { 500, 500 });
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentIntent(pIntent);
            // This is the builder's final channel id, and it matches the channel created above.
            notificationBuilder.setChannelId(getString(R.string.app_name));

            // Messages that share an id replace each other's notification; a missing id uses 0.
            int notificationId = data.get("id") != null ? Integer.parseInt(data.get("id")) : 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        }catch (Exception e){
            if(isDEBUGER){
                Toast.makeText(getApplicationContext(),"159:"+e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            }
    }
    /**
     * Downloads and decodes the image on the calling thread; a bitmap BitmapFactory cannot decode,
     * or any exception, yields null.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            if(isDEBUGER){
                Toast.makeText(getApplicationContext(),"179:"+e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    }
    public boolean SendTokenToServer(String token, String lastToken) {
        HttpsURLConnection connection = null;
        URL u;
        BufferedReader in;
        StringBuffer sb;
        String html;
        try {
            // Sends both tokens as the newToken and lstToken query parameters of a GET request to
            // MainActivity.apiFirOnNewToken.
            u = new URL(MainActivity.apiFirOnNewToken+"?newToken="+token+"&lstToken="+lastToken);
            connection = (HttpsURLConnection) u.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Length", "0");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);

            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                sb = new StringBuffer("");

                while ((html = in.readLine()) != null) {
                    sb.append(html);
                }
            }
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return true;
    }

}
