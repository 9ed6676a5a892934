package valvadex.ai_google.almando_control.services;

import android.util.Log;

/**
 * Writes log lines with the tag of the calling class and the name of the calling method.
 */
public class AppLog {

    public static void d(String tag, String method, String message) {
        Log.d(tag, method + ": " + message);
    }

    public static void w(String tag, String method, String message) {
        Log.w(tag, method + ": " + message);
    }

    public static void e(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }
}
