/*
 * Shows a centered splash image while Opera starts, then hands control to the Opera activity once
 * the UI is ready. The static sThis lets the broadcast Receiver, which has no instance of its own,
 * reach and close the current splash. onPause and onResume keep mIsMinimized current, so closing
 * brings Opera forward only when the splash is in the foreground. When Opera is already
 * initialized, or the activity is relaunched from history, onCreate forwards to Opera instead of
 * showing the image.
 */
package com.opera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.opera.pi.ApplicationHelper;

public class SplashScreen extends Activity {

    private static final String TAG = "SplashScreen";
    /**
     * Set in onCreate and cleared in onDestroy; when it is null, closeSplashScreen only logs and
     * does nothing else.
     */
    private static SplashScreen sThis;

    private boolean mIsMinimized;

    public static class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The UI-initialized action closes the splash only when not running from the home
            // screen; otherwise the splash is left open.
            if (context.getString(R.string.action_ui_initialized).equals(intent.getAction())) {
                if (!Bream.isRunningFromHomeScreen()) {
                    closeSplashScreen();
                    ApplicationHelper.raiseApplicationWindow();
                }
            } else if (context.getString(R.string.action_maximize_splash_screen).equals(intent.getAction())) {
                // raise splash screen
                Bream.getActivity().startActivity(new Intent(context, SplashScreen.class));
            } else if (context.getString(R.string.action_close_splash_screen).equals(intent.getAction())) {
                closeSplashScreen();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        sThis = this;

        super.onCreate(savedInstanceState);

        if (Bream.isOperaInitialized()) {
            Log.d(TAG, "Opera already initialized");
            startOpera(false);
            finish();
            return;
        }

        int flags = getIntent().getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Log.d(TAG, "Splash screen launched from history");
            // NEW_TASK is added only when no Opera activity exists; the splash stays open unless
            // Opera is already initialized.
            startOpera(null == Bream.getActivity());
            if (Bream.isOperaInitialized()) finish();
            return;
        }

        ImageView splash_view = new ImageView(this);
        splash_view.setImageResource(R.drawable.splash);
        splash_view.setScaleType(ImageView.ScaleType.CENTER);
        setContentView(splash_view);

    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced sThis, so it is cleared only when it still
        // points here.
        if (sThis == this) sThis = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key press instead of passing it to Activity's default handling.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsMinimized = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsMinimized = false;
    }

    private void startOpera(boolean fromBackground) {
        Intent startOpera = new Intent(this, Opera.class);
        if (fromBackground) {
            startOpera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(startOpera);
    }

    private static void closeSplashScreen() {
        if (null == sThis) {
            Log.d(TAG, "sThis not set");
        } else {
            if (!sThis.mIsMinimized) {
                sThis.startOpera(true);
            }
            sThis.finish();
            Bream.clearFlagIsRunningFromHomescreen();
        }
    }
}
