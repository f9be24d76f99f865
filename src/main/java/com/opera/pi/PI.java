/*
 * Static shortcuts to the handler, the application context and the window manager, all reached
 * through Bream and its current activity.
 */
package com.opera.pi;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.opera.Bream;

public class PI {
    public static Handler getHandler() {
        return Bream.getHandler();
    }

    public static Context getContext() {
        return Bream.getActivity().getApplicationContext();
    }

    public static WindowManager getWindowManager() {
        return Bream.getActivity().getWindowManager();
    }
}
