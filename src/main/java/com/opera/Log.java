/*
 * Static methods pass each message unchanged to the android.util.Log call of the same level. Only
 * d has an overload without a tag, and it logs under TAG; no other state is kept.
 */
package com.opera;

/**
 * The app's logging front; each call goes to android.util.Log. A message without a tag is
 * logged under TAG.
 */
public class Log {
    public static final String TAG = "Opera";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
