// Stand-in for the device's launcher: starts the app under Robolectric and shows what it paints.
package com.opera.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.opera.AppRun;
import com.opera.Bream;
import com.opera.Opera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Launches Opera with MAIN/LAUNCHER, or with VIEW and the URI given as -Dopen, and saves the
 * painted screen as target/start-screen.png. Run by stubs/start.sh, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        String uri = System.getProperty("open", "");
        Intent intent = uri.isEmpty() ? AppRun.launcher()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .setComponent(new ComponentName("com.opera", Opera.class.getName()));
        System.out.println("launch: " + intent);
        AppRun run = AppRun.start(intent);
        System.out.println("splash shown: " + run.splashShown + ", closed: " + run.splashClosed);
        report(run, "target/start-screen.png");

        if (!ShadowBreamNative.painted.startsWith("Licence")) {
            run.stop();
            return;
        }
        // The user's part: a tap on the licence prompt.
        run.tap(100, 300);
        run.waitPainted();
        System.out.println("tapped the licence prompt");
        report(run, "target/start-page.png");
        run.stop();
        System.out.println("exit: activity finishing " + run.opera.get().isFinishing()
                + ", engine threads left " + AppRun.engineThreads().size());
    }

    private static void report(AppRun run, String png) throws IOException {
        Opera opera = run.opera.get();
        System.out.println("page URL: " + (ShadowBreamNative.currentUrl() == null
                ? "(start page)" : ShadowBreamNative.currentUrl()));
        System.out.println("window: initialized " + opera.isInitialized() + ", resumed "
                + run.resumed + ", engine shown " + ShadowBreamNative.shown + ", minimized "
                + ShadowBreamNative.minimized + ", full screen " + opera.getFullScreen()
                + ", view " + Bream.getWidth() + "x" + Bream.getHeight());
        System.out.println("painted: " + ShadowBreamNative.painted);
        Bitmap b = ShadowBreamNative.bitmap;
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + b.getWidth() + "x" + b.getHeight() + " saved as " + png);
    }
}
