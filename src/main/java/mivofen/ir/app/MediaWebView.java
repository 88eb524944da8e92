/*
 * WebView whose window visibility changes reach the superclass only as VISIBLE.
 */
package mivofen.ir.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

class MediaWebView extends WebView {
    
    public MediaWebView(Context context) {
        super(context);
    }

    public MediaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // INVISIBLE is forwarded as VISIBLE, GONE is not forwarded at all, and exceptions from the
        // superclass are swallowed.
        if (visibility != GONE) {
            try {
                super.onWindowVisibilityChanged(VISIBLE);
            }catch (Exception e){}
        }
    }
}
