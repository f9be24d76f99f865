/*
 * Moves the app window forward or back and stores simple boolean flags. The window methods post
 * their work to the handler from Bream so the Activity calls run there. The flag methods act at
 * once on a SharedPreferences file, keyed by the name string of each ApplicationPrefs constant.
 */
package com.opera.pi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.Bream;
import com.opera.Log;
import com.opera.R;

public class ApplicationHelper {

    private static final String TAG = "ApplicationHelper";

    private static String PREFS_NAME = "WidgetManagerPrefs";

    public enum ApplicationPrefs {
        EULA_AGREE("eula_agree");

        private String name;

        ApplicationPrefs(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static void raiseApplicationWindow() {
        // Closes the splash screen first when launched from the home screen, then starts
        // ApplicationHelperService with the maximize action, limited to this app's package.
        Bream.getHandler().post(new Runnable() {
            public void run() {
            	//hide splash screen
                if(Bream.isRunningFromHomeScreen()) {
                    Bream.sendBroadcast(Bream.getStringById(R.string.action_close_splash_screen));
                }
                Activity a = Bream.getActivity();
                Intent intent = new Intent();
                intent.setClass(Bream.getActivity(), ApplicationHelperService.class);
                intent.setAction(Bream.getActivity().getResources().getString(R.string.action_maximize_wm));
                intent.setPackage(a.getApplicationInfo().packageName);
                a.startService(intent);
            }
        });
    }

    public static void hideApplicationWindow() {
        Bream.getHandler().post(new Runnable() {
            public void run() {
            	Log.i(TAG, "Running hideApplicationWindow");
                Activity a = Bream.getActivity();
                // true lets the task move back even when this activity is not its root.
                a.moveTaskToBack(true);
            }
        });
    }

    public static boolean getBooleanPref(Activity a, ApplicationPrefs pref) {
        SharedPreferences settings = a.getSharedPreferences(PREFS_NAME, 0);
        // A key never written reads as false.
        return settings.getBoolean(pref.getName(), false);
    }

    public static void setBooleanPref(Activity a, ApplicationPrefs pref, boolean value) {
        SharedPreferences settings = a.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref.getName(), value);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
