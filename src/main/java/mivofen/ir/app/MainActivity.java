package mivofen.ir.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the site in a MediaWebView: the base URL, or the URL that a tapped notification passes in
 * the "URL" extra. Downloads the page starts go to DownloadTaskR.
 */
public class MainActivity extends Activity {
    // Where MyFirebaseMessagingService sends a refreshed push token.
    public static String apiFirOnNewToken = "https://main-site.example/api/onNewToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed once per process, so a recreated activity doesn't chain a second report.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
            MyUncaughtExceptionHandler crashHandler = new MyUncaughtExceptionHandler();
            crashHandler.context = getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }

        MediaWebView webView = new MediaWebView(this);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                new DownloadTaskR(this).execute(url));
        setContentView(webView);

        String url = getIntent().getStringExtra("URL");
        webView.loadUrl(url != null ? url : MyFirebaseMessagingService.baseUrl);
    }
}
