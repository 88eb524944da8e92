/*
 * Downloads one file given as a URL in a background task and reports the download through a single
 * notification. onPreExecute creates the channel and posts an indeterminate "ongoing"
 * notification. doInBackground streams the response into the download directory and publishes
 * percentages. onPostExecute rewrites the same notification as finished or failed. The builder,
 * the manager, the notification id and the target file are fields that each step after the first
 * reuses, so the steps only work in the order AsyncTask runs them: onPreExecute before the others,
 * and onPostExecute last.
 */
package mivofen.ir.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTaskR extends AsyncTask<String, Integer, Boolean> {

    private static final String CHANNEL_ID = "download_channel";
    private int notificationId = 1;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private Context context;
    /**
     * Set in doInBackground before any network call and read in onPostExecute to build the content
     * URI that opens the file.
     */
    private File file;

    // Constructor to pass the context
    public DownloadTaskR(Context context) {
        // The long millisecond clock is cast to int, keeping only its low 32 bits, so the value
        // can be negative. Tasks started at different milliseconds get different ids, so their
        // notifications do not replace each other.
        notificationId = (int) System.currentTimeMillis();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Create a notification channel for Android Oreo and above
        createNotificationChannel();

        // Create a notification builder
        notificationManager = NotificationManagerCompat.from(context);

        // The same builder is mutated and reposted through every stage. setProgress(0, 0, true)
        // shows an indeterminate bar, and setOngoing keeps the user from swiping the notification
        // away until onPostExecute clears it.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("دانلود فایل")
                .setContentText("در حال دانلود فایل...")
                .setProgress(0, 0, true)
                .setOngoing(true);  // This makes the notification ongoing

        // Show the initial notification
        notificationManager.notify(notificationId, notificationBuilder.build());


    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first parameter is read; any further URLs passed to execute are ignored.
        String urlString = params[0];
        String fileName = getFileNameFromUrl(urlString);
        File storageDir = getDownloadDirectory();
        // FileOutputStream truncates an existing file of the same name, so a repeated download
        // overwrites the earlier copy.
        file = new File(storageDir, fileName);

        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Any status other than 200 skips the copy and falls through to return false, and no
            // file is written.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytesRead = 0;
                // Taken from Content-Length; getContentLength returns -1 when that header is
                // absent, and then the bar stays indeterminate.
                long totalBytes = urlConnection.getContentLength();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // The multiplication happens in long before dividing, so files over about 21
                    // MB don't overflow int. For example, 256000 of 512000 bytes gives 25600000 /
                    // 512000 = 50.
                    int progress = (int) ((totalBytesRead * 100) / totalBytes);
                    // Called once per 1 KB chunk while the length is known, and each call reposts
                    // the notification.
                    if (totalBytes > 0) publishProgress(progress);
                }

                outputStream.close();
                inputStream.close();

                return true; // Return true on successful download
            }
        } catch (Exception e) {
            // A malformed URL, a connection failure or a write error all end here and the task
            // reports false.
            e.printStackTrace();
        }

        return false; // Return false on failure
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // doInBackground publishes exactly one value per call, a percentage from 0 to 100.
        int progressValue = progress[0];

        try {
            // Update the progress on the notification
            notificationBuilder.setProgress(100, progressValue, false);
            // Sound, vibration and alerting are turned off so that each repost for a 1 KB chunk
            // does not alert the user again.
            notificationBuilder.setSound(null);
            notificationBuilder.setVibrate(null);
            notificationBuilder.setSilent(true);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }catch (Exception e){
            Log.e("tawLog",e.getMessage());
        }
    }


    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        Log.e("tawLog","ok");
        // The final state is posted on the main looper 2000 ms after the task ends, with the same
        // id, so it replaces the progress notification.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    try {
                        notificationBuilder.setContentText("دانلود انجام شد")
                                .setProgress(0, 0, false)
                                .setOngoing(false) // Remove the ongoing status
                                .setVibrate(null);
                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        // getUriForFile requires a FileProvider with the authority
                        // "<package>.provider" that covers the target directory; otherwise it
                        // throws. The catch below then still posts the finished text, without a
                        // tap action.
                        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        // getMimeType can return null for unknown extensions, and the intent then
                        // carries the URI with no type.
                        openFileIntent.setDataAndType(fileUri, getMimeType(file.getAbsolutePath()));
                        // The receiving viewer gets read access only to this content URI, through
                        // the grant flag.
                        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.e("tawLog","ok2");
                        // Create a pending intent
                        int requestCode = (int) System.currentTimeMillis();
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, openFileIntent, flags);


                        // Set the content intent on the notification builder
                        notificationBuilder.setContentIntent(pendingIntent);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // On failure no content intent is set, so tapping the notification does
                    // nothing.
                    notificationBuilder.setContentText("دانلود ناموفق بود")
                            .setProgress(0, 0, false)
                            .setOngoing(false)
                            .setVibrate(null);
                }

                // setOngoing(false) in either branch makes this final notification dismissable.
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }, 2000);

    }

    /**
     * Extracts the extension with MimeTypeMap, answers common web and media types from a fixed
     * table, and otherwise asks the platform map. For example, ".../song.mp3" gives "audio/mp3".
     * The result is null when nothing matches or the lookup throws.
     */
    public String getMimeType(String url) {
        String type = null;
        try {
            // getFileExtensionFromUrl returns an empty string rather than null when there is no
            // extension, so that case reaches the platform lookup below.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);

            if (extension != null) {
                if (extension.equals("js"))
                    return "text/javascript";
                else if (extension.equals("css"))
                    return "text/css";
                else if (extension.equals("pdf"))
                    return "application/pdf";
                else if (extension.equals("woff"))
                    return "application/font-woff";
                else if (extension.equals("woff2"))
                    return "application/font-woff2";
                else if (extension.equals("ttf"))
                    return "application/x-font-ttf";
                else if (extension.equals("eot"))
                    return "application/vnd.ms-fontobject";
                else if (extension.equals("svg"))
                    return "image/svg+xml";
                else if (extension.equals("png"))
                    return "image/png";
                else if (extension.equals("jpg") || extension.equals("jpeg"))
                    return "image/jpeg";
                else if (extension.equals("gif"))
                    return "image/gif";
                else if (extension.equals("ico"))
                    return "image/vnd.microsoft.icon";
                else if (extension.equals("mp3"))
                    return "audio/mp3";
                else if (extension.equals("mp4"))
                    return "video/mp4";
                else if (extension.equals("mpeg"))
                    return "video/mpeg";
                else if (extension.equals("ogg"))
                    return "audio/ogg";
                else if (extension.equals("weba"))
                    return "audio/webm";
                else if (extension.equals("webm"))
                    return "video/webm";
                else if (extension.equals("webp"))
                    return "image/webp";
                else if (extension.equals("zip"))
                    return "application/zip";
                else if (extension.equals("aac"))
                    return "audio/aac";
                else if (extension.equals("wav"))
                    return "audio/wav";
                else if (extension.equals("ts"))
                    return "video/mp2t";
                else
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            return type;
        } catch (Exception ex) {
            return type;
        }
    }

    /**
     * Returns "" when the URL cannot be parsed; doInBackground then fails on the same URL and
     * reports false.
     */
    private String getFileNameFromUrl(String urlString) {
        String fileName = "";
        try {
            URL url = new URL(urlString);
            fileName = url.getFile();
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Uses the public Downloads directory when external storage is mounted, otherwise the app's
     * private files directory, and creates it if absent.
     */
    private File getDownloadDirectory() {
        File storageDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External storage available
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            // No external storage available; use internal storage
            storageDir = context.getFilesDir();
        }

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        return storageDir;
    }

    /**
     * Only Android 8.0 and later have channels. Creating a channel whose id already exists leaves
     * its existing importance and sound unchanged, so calling this on every task is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Download Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel for download notifications");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
