/*
 * Runs the app's main activity. The heavy setup is deferred until the first onPause. onCreate
 * records whether the homescreen extra is present, sends the task to the back and broadcasts a
 * request for the splash screen. The first onPause then calls backgroundStart, which creates the
 * library symlinks, initialises Bream, picks a software or GPU layout, adds a camera preview
 * surface, replays the launch intent and shows the native UI. After that, onStop and onResume pair
 * minimize and maximize broadcasts through the static sIsMinimized flag. The native pause and
 * resume calls run only once something calls setInitialized(true).
 */
package com.opera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.opera.pi.device_api.camera.Manager;
import com.opera.pi.device_api.camera.PreviewSurface;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class Opera extends Activity {
  /**
   * Set only at the end of backgroundStart. Being static, it outlives this instance for as long as
   * the process lives.
   */
  private static boolean opera_started = false;
  /**
   * Shared across instances. onStop sets it and onResume clears it, so each minimize broadcast is
   * followed by at most one maximize or splash broadcast.
   */
  public static boolean sIsMinimized = false;

  /**
   * Set in onCreate from the background-startup extra. It is cleared only through
   * clearFlagIRunningFromHomeScreen.
   */
  private boolean mIsRunningFromHomescreen = false;
  /**
   * Never set inside this class except through setInitialized. Until it is true, onPause and
   * onResume skip all native and camera calls.
   */
  private boolean mInitialized = false;
  /**
   * Stops backgroundStart from running twice if a second onPause comes before mInitialized turns
   * true.
   */
  private boolean mInitializationStarted = false;
  private boolean is_fullscreen_mode = false;

  /**
   * Called from the first onPause. setContentView must come before addContentView and
   * findViewById, because both work on the layout it inflates.
   */
  public void backgroundStart() {
    makeSymLinks();
    Bream.init(this);

    // The software layout resizes when the soft keyboard opens. The GPU layout pans instead.
    if (!Bream.USE_GPU_RENDERING) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      setContentView(R.layout.sw);
    } else {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      setContentView(R.layout.gl);
    }

    // Tiny 1x1 camera preview surface
    addContentView(PreviewSurface.getInstance(this), new ViewGroup.LayoutParams(1, 1));

    View operaview = findViewById(R.id.my_view);

    if (operaview != null) {
      operaview.setFocusableInTouchMode(true);
      operaview.requestFocus();
    }


    // The launch intent is marked with intent_is_old and sent through onNewIntent. That way it
    // goes through the same history filter as later intents and can be told apart from them.
    Intent intent = getIntent();
    if (intent != null) {
      intent.putExtra("intent_is_old", true);
      onNewIntent(intent);
    }

    opera_started = true;

    BreamNative.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Registers the activity with Bream before anything else runs, even though full init waits for
    // onPause.
    Bream.setActivity(this);

    if (getIntent().getBooleanExtra(getString(R.string.action_background_startup), false)) {
      mIsRunningFromHomescreen = true;
    }

    // Sending the task to the back at once leads to onPause, which is where backgroundStart is
    // triggered.
    moveTaskToBack(true);
    
    // Send the request to display the splash activity
    sendBroadcast(new Intent(getString(R.string.action_maximize_splash_screen)));
  }

  public void clearFlagIRunningFromHomeScreen() {
    mIsRunningFromHomescreen = false;
  }

  public boolean isRunningFromHomeScreen() {
    return mIsRunningFromHomescreen;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Intents relaunched from history are not dispatched
    if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      Bream.dispatchNewIntent(intent);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Ends the whole process when the activity is destroyed. The static flags therefore start
    // fresh on the next launch.
    System.exit(0);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Example trace: onCreate, then moveTaskToBack, then onPause with both flags false. The start
    // flag is set, the theme is reset and backgroundStart runs. Later pauses skip this block, and
    // they reach the native commit only after setInitialized(true).
    if(!mInitialized && !mInitializationStarted) {
      mInitializationStarted = true;
      // Reset to normal theme in order to show the actual UI.
      setTheme(android.R.style.Theme_NoTitleBar);
      backgroundStart();
    }
    if (mInitialized) {
      BreamNative.commitPrefs();
      BreamNative.hide();
      Manager.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Does something only after onStop has marked the app minimized. Before init finishes, it asks
    // for the splash screen again instead of restoring the native UI.
    if (sIsMinimized) {
      sIsMinimized = false;
      if (mInitialized) {
        BreamNative.show();
        BreamNative.appMaximize();
        Manager.onResume();
        sendBroadcast(new Intent(getString(R.string.action_opera_maximize)));
      } else {
        sendBroadcast(new Intent(getString(R.string.action_maximize_splash_screen)));
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // The check keeps repeated stops from sending more than one minimize to native code and
    // receivers.
    if (!sIsMinimized) {
      sIsMinimized = true;
      BreamNative.appMinimize();
      sendBroadcast(new Intent(getString(R.string.action_opera_minimize)));
    }
  }

  public boolean isInitialized() {
    return mInitialized;
  }

  public void setInitialized(boolean value) {
    mInitialized = value;
  }

  public boolean getFullScreen() {
    return is_fullscreen_mode;
  }

  public void setFullScreen(boolean fullscreen) {
    // The effective state is the native setting AND the request. Window flags change only when
    // that differs from the stored value, and follow the effective state. Example: setting
    // false, request true gives false, so nothing changes while already false.
    if (is_fullscreen_mode != (BreamNative.bream_fullscreen_setting & fullscreen)) {
      is_fullscreen_mode = (BreamNative.bream_fullscreen_setting & fullscreen);
      Window opera_window = getWindow();
      if (opera_window != null) {
        if (is_fullscreen_mode) {
          opera_window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
          opera_window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
          opera_window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          opera_window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
      }
    }
  }

  /**
   * Each file in lib/ whose name starts with lib_ is linked into the data directory at a path
   * built from its name. The work is skipped once the file opera/bream/a exists, which is treated
   * as a sign that the links were already created.
   */
  private void makeSymLinks() {
    String dataDir;

    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(
        getPackageName(), 0);
      dataDir = ai.dataDir;
    } catch (PackageManager.NameNotFoundException e) {
      // Without the data directory no paths can be built, so no links are made.
      Log.e("Opera", "getApplicationInfo() failed");
      return;
    }

    if (new File(dataDir, "opera/bream/a").exists())
      return; // symlinks were already created

    File libDir = new File(dataDir, "lib/");

    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith("lib_");
      }
    };

    String[] children = libDir.list(filter);
    // File.list returns null when lib/ is missing or can't be read, and then nothing is linked.
    if (children == null)
      return;

    for (int i = 0; i < children.length; i++) {
      String filename = children[i];
      int suffixIndex = filename.lastIndexOf(".so");
      // Removes the lib_ prefix and everything from the last .so onward. Example: lib_a_._b.so
      // becomes a_._b, and the replacement below turns that into a/b.
      String properFilename = filename.substring("lib_".length(),
        suffixIndex);
      // replaceAll treats its pattern as a regular expression, so the dot there matches any single
      // character.
      properFilename = properFilename.replaceAll("_._", "/");

      // ind is the index just past the last slash, or 0 when there is none. In the a/b example,
      // path is "a/" and the directory dataDir/a is created before linking.
      int ind = properFilename.lastIndexOf("/") + 1;
      String path = properFilename.substring(0, ind);
      File f = new File(dataDir, path);
      f.mkdirs();

      try {
        String target = new File(libDir.getPath(), filename).getPath();
        String link = new File(dataDir, properFilename).getPath();
        // Each ln is waited for, so the links exist before Bream.init; its streams are closed.
        Process ln = Runtime.getRuntime().exec(String.format("ln -s %s %s", target, link));
        ln.waitFor();
        ln.getInputStream().close();
        ln.getErrorStream().close();
        ln.getOutputStream().close();
      } catch (IOException e) {
        Log.w("makeSymLinks", "exception");
      } catch (InterruptedException e) {
        Log.w("makeSymLinks", "interrupted");
      }
    }
  }
}
