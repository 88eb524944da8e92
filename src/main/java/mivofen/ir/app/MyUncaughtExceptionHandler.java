package mivofen.ir.app;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Posts crash details to a log endpoint from the crashing thread, then hands the exception to the
 * handler that was the default when this one was made, which ends the process.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    // مرجع به اکتیویتی یا کانتکست برنامه
    public Context context;

    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        try {
            String exceptionMessage = throwable.getMessage();
            String exceptionStackTrace = Arrays.toString(throwable.getStackTrace());
            // Line of the topmost frame; stays 0 when the stack trace is empty.
            int lineNumber = 0;
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            if (stackTrace.length > 0) {
                StackTraceElement element = stackTrace[0]; // get the first stack trace element
                lineNumber = element.getLineNumber();
            }
            Log.e("ProLog", String.valueOf(exceptionMessage));

            // Version name and code are fixed here, not read from the package.
            String additionalData =
                    "VERSION_NAME:" + "3.0.0" + "|" +
                            "VERSION_CODE:" + Integer.toString(23) + "|" +
                            "MODEL:" + Build.MODEL + "|" +
                            "MANUFACTURER:" + Build.MANUFACTURER + "|" +
                            "BRAND:" + Build.BRAND + "|" +
                            "PRODUCT:" + Build.PRODUCT + "|" +
                            "ANDROID:" + Build.VERSION.RELEASE + "|" +
                            "ANDROID_LVL:" + Integer.toString(Build.VERSION.SDK_INT) + "  ";


            // The process is ending, so the crashing thread may wait on the network even when it
            // is the main thread.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            HttpURLConnection conn = (HttpURLConnection) new URL("https://log-site.example/charts/appLog.php").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Sent as the raw request body, encoded with the platform default charset.
            String postData =
                    "file=MyUncaughtExceptionHandler&url=app&typ=app&un=0&line=" + lineNumber +
                            "&msg=" + exceptionStackTrace + "&userData=" + additionalData;
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes());
            os.flush();
            os.close();
            // Reading the status and body completes the exchange; the response is not used.
            conn.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
