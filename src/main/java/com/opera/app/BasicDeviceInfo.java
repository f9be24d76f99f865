/*
 * Reads the default display's vertical pixel density through the current activity's window manager
 * and returns it truncated to whole pixels per inch.
 */
package com.opera.app;

import android.util.DisplayMetrics;
import android.view.Display;

import com.opera.Bream;

public class BasicDeviceInfo {
  public static int getDisplayPPI() {
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = Bream.getActivity().getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    return (int)metrics.ydpi;
  }
}
