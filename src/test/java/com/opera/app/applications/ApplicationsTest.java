/*
 * Tests that Applications offers only launchable apps that are installed, and that a launch
 * reaches the app through the ApplicationLauncher service. The test installs a browser in
 * Robolectric's package manager and rebuilds the app list. For each parameter it then runs the
 * service intent by hand and inspects the activity intent the service starts. After each test,
 * Applications is shut down and the AppRun stopped.
 */
package com.opera.app.applications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.opera.AppRun;
import com.opera.app.applications.Applications.ApplicationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    /**
     * Assigned inside the test and stopped in exit().
     */
    private AppRun run;

    @After
    public void exit() {
        Applications.shutdown();
        run.stop();
    }

    /** Only installed apps are offered; a launch goes through the launcher service. */
    @Test
    public void executeStartsTheAppThroughTheLauncherService() {
        run = AppRun.start(AppRun.launcher());
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Main");
        pm.addActivityIfNotPresent(browser);
        // MAIN with LAUNCHER is the filter a home-screen launcher query matches; DEFAULT is added
        // as well.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(browser, launcher);
        // The list is made when the class loads; made again here with the browser installed.
        Applications.sApps = PlatfromApplications.getApps();

        // Only the browser is installed, so its type is the only one offered. CAMERA is not
        // installed and 99 is no known type, so both launches return false.
        assertArrayEquals(new int[] {ApplicationType.BROWSER.toInt()}, Applications.getAvailableApplications());
        assertFalse(Applications.executeApplication(ApplicationType.CAMERA.toInt(), ""));
        assertFalse(Applications.executeApplication(99, ""));

        // A URL, a blank and a null parameter. Blank and null open the browser's own component;
        // the URL gives an ACTION_VIEW carrying that data.
        for (String param : new String[] {"http://example.com/", " ", null}) {
            assertTrue(Applications.executeApplication(ApplicationType.BROWSER.toInt(), param));
            Intent service = shadowOf(app).getNextStartedService();
            // executeApplication only queues the service intent. Building the service from that
            // intent and calling startCommand runs the launcher, which then starts the activity.
            Robolectric.buildService(Applications.ApplicationLauncher.class, service).create().startCommand(0, 1);
            Intent started = shadowOf(app).getNextStartedActivity();
            // The flags must be exactly NEW_TASK; an activity started from a service, which is not
            // an activity context, needs that flag.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
            if (param == null || param.trim().isEmpty()) {
                assertEquals(browser, started.getComponent());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(param, started.getDataString());
            }
        }
    }
}
