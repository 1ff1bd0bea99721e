package logging;

import android.util.Log;

/**
 * App log with one level for all messages: 0 error, 1 warn, 2 info, 3 debug, 4 trace. A message
 * is written when its level is at most the current level.
 */
public final class AppLog {

    public static final String TAG = "DALITouch";

    public static int level = 0;

    public static void log(int level, String msg) {
        if (level > AppLog.level) {
            return;
        }
        switch (level) {
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:
                Log.w(TAG, msg);
                break;
            case 2:
                Log.i(TAG, msg);
                break;
            case 3:
                Log.d(TAG, msg);
                break;
            default:
                Log.v(TAG, msg);
        }
    }
}
