/*
 * Reads and writes the messaging token in the "userData" shared preferences under
 * "localDta_TOKEN_FIR", the key that MyFirebaseMessagingService also reads directly.
 */
package mivofen.ir.app;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPref {

    private Context context;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public MySharedPref(Context context) {
        this.context = context;
        // ایجاد یک نمونه از SharedPreferences و Editor
        prefs = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        editor = context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
    }

    public void saveToken(String token) {
        // ذخیره توکن
        editor.putString("localDta_TOKEN_FIR", token);
        // apply returns at once and writes to disk in the background, though reads through prefs
        // see the value immediately.
        editor.apply();
    }

    /**
     * Returns "-" when no token is stored, whereas MyFirebaseMessagingService reads the same key
     * with a null default.
     */
    public String getToken() {
        // دریافت توکن
        return prefs.getString("localDta_TOKEN_FIR", "-");
    }
}
