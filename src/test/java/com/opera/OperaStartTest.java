/*
 * Robolectric tests of how Opera starts and behaves as the engine drives it, with AppRun playing
 * the system: a hidden start with splash, URL intents, the licence gate before widget installs,
 * window state changes, and exit on Back. ShadowBreamNative records the native calls, history,
 * paints and installs that the tests compare with what the Java side should have done.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.opera.pi.ApplicationHelper;
import com.opera.stubs.ShadowBreamNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OperaStartTest {
    private AppRun run;

    @After
    public void exit() {
        // run stays null if the test failed before the app started, so there is nothing to stop.
        if (run != null) run.stop();
    }

    /**
     * An explicit VIEW intent for Opera carrying the given URI.
     */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setComponent(new ComponentName("com.opera", Opera.class.getName()));
    }

    /** Hidden start, splash, engine up, splash closed, window raised, page painted; links. */
    @Test
    public void startsHiddenShowsSplashThenRaisesThePaintedPage() throws IOException {
        run = AppRun.start(AppRun.launcher());
        assertTrue(run.splashClosed);
        ViewGroup content = run.splash.get().findViewById(android.R.id.content);
        ImageView splash = (ImageView) content.getChildAt(0);
        // The splash activity's first content child is an image made from R.drawable.splash.
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertTrue(run.resumed);
        assertTrue(ShadowBreamNative.shown);
        // Only membership of the engine's start calls is checked, not their order.
        assertTrue(ShadowBreamNative.calls.containsAll(Arrays.asList("appInit", "opCreateOpera",
                "gogiThreadRun", "breamLoad", "breamThreadRun")));
        // A launcher start adds one history entry with no URL.
        assertEquals(Arrays.asList((String) null), ShadowBreamNative.history);
        // After a reset, the first thing painted is the licence prompt.
        assertEquals("Licence agreement", ShadowBreamNative.painted);
        assertEquals(Bream.getWidth(), ShadowBreamNative.bitmap.getWidth());

        // A first launch with the engine's files in lib/: each link exists once the call returns.
        File data = new File(run.opera.get().getApplicationInfo().dataDir);
        new File(data, "lib").mkdirs();
        // Files are named with _._ separators; lib_opera_._bream_._a.so is expected to become the
        // link opera/bream/a.
        for (String name : new String[] {"lib_opera_._bream_._a.so", "lib_opera_._bream_._debuginfo.so"}) {
            new File(data, "lib/" + name).createNewFile();
        }
        // Called directly through reflection instead of waiting for the app to call it.
        ReflectionHelpers.callInstanceMethod(run.opera.get(), "makeSymLinks");
        assertTrue(Files.isSymbolicLink(new File(data, "opera/bream/a").toPath()));
        assertTrue(Files.isSymbolicLink(new File(data, "opera/bream/debuginfo").toPath()));
    }

    /** A VIEW intent waits for the engine; later ones go at once; history relaunches do not. */
    @Test
    public void viewIntentsOpenTheirUrl() {
        // launch stops before the engine runs, so the URL is not loaded yet.
        run = AppRun.launch(view("http://example.com/a"));
        assertFalse(Bream.isInited());
        assertTrue(ShadowBreamNative.history.isEmpty());
        // The queued intent is opened once the engine is up.
        run.untilUp();
        assertEquals("http://example.com/a", ShadowBreamNative.currentUrl());

        Opera opera = run.opera.get();
        // With the engine running, an intent passed straight to onNewIntent loads its URL at once.
        opera.onNewIntent(view("https://example.org/b"));
        assertEquals("https://example.org/b", ShadowBreamNative.currentUrl());
        // An intent relaunched from history is ignored, so the current URL stays b.
        opera.onNewIntent(view("http://example.net/c").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("https://example.org/b", ShadowBreamNative.currentUrl());
    }

    /** A widget is installed only after the user accepts the licence on the engine's prompt. */
    @Test
    public void licenceGatesWidgetInstall() {
        run = AppRun.start(AppRun.launcher());
        Opera opera = run.opera.get();
        // Before the licence is accepted, the widget file is not installed.
        opera.onNewIntent(view("file:///sdcard/My%20Widget.wgt"));
        assertTrue(ShadowBreamNative.installedPaths.isEmpty());

        // The tap on the prompt stores EULA_AGREE, and the engine moves on to the start page.
        run.tap(100, 200);
        assertTrue(ApplicationHelper.getBooleanPref(opera, ApplicationHelper.ApplicationPrefs.EULA_AGREE));
        run.waitPainted();
        assertEquals("Start page", ShadowBreamNative.painted);
        // The same intent sent after acceptance installs the widget, with %20 decoded to a space
        // in the path.
        opera.onNewIntent(view("file:///sdcard/My%20Widget.wgt"));
        assertEquals(Arrays.asList("/sdcard/My Widget.wgt"), ShadowBreamNative.installedPaths);
    }

    /** The engine minimizes, raises and hides the window and switches full screen. */
    @Test
    public void minimizeRaiseHideAndFullScreen() {
        run = AppRun.start(AppRun.launcher());
        // The engine's minimize shows up both in the shadow and as a broadcast.
        BreamNative.requestMinimize();
        run.until(() -> ShadowBreamNative.minimized, "minimized");
        assertTrue(AppRun.sent("com.opera.action.OPERA_MINIMIZE"));

        BreamNative.raiseApplicationWidnow(true);
        // The wait needs AppRun to resume Opera, which happens only when Opera is started again.
        run.until(() -> run.resumed && !ShadowBreamNative.minimized, "raised");
        assertTrue(ShadowBreamNative.shown);
        assertTrue(AppRun.sent("com.opera.action.OPERA_MAXIMIZE"));
        assertTrue(AppRun.sent("com.opera.action.APP_WIDGET_CLEAR_FLAGS"));

        // resumed turns false only in AppRun.movedBack, so hiding has to move the task back.
        BreamNative.hideApplicationWindow();
        run.until(() -> !run.resumed, "hidden");

        Opera opera = run.opera.get();
        BreamNative.setFullScreen(true);
        run.until(opera::getFullScreen, "full screen");
        int flags = opera.getWindow().getAttributes().flags;
        // The engine's setting puts FLAG_FULLSCREEN on the window.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        BreamNative.setFullScreen(false);
        opera.setFullScreen(true);    // a text box closes before the engine's change is applied
        run.until(() -> !opera.getFullScreen(), "not full screen");
        // The engine's off setting wins: the window ends with FORCE_NOT_FULLSCREEN set and
        // FULLSCREEN cleared.
        flags = opera.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        // Only the engine's setting turns full screen on; a closing text box alone does not.
        opera.setFullScreen(true);
        assertFalse(opera.getFullScreen());
    }

    /** Back on the first page exits: threads end, cleaners run in reverse, exit broadcast, finish. */
    @Test
    public void backOnFirstPageExits() {
        run = AppRun.start(view("http://example.com/"));
        // Two engine threads are running before Back.
        assertEquals(2, AppRun.engineThreads().size());
        // Calls made before Back are skipped, so only those made during the exit are compared.
        int from = ShadowBreamNative.calls.size();
        run.opera.get().findViewById(R.id.my_view).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.opera.get().findViewById(R.id.my_view).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run.until(() -> AppRun.engineThreads().isEmpty() && run.opera.get().isFinishing(), "exit");
        // Bream's thread stops and is destroyed before Gogi's thread stops, and appDestroy comes
        // last.
        assertEquals(Arrays.asList("breamThreadStop", "breamThreadDestroy", "gogiThreadStop",
                "opTerminateOpera", "gogiShutdown", "gogiThreadDestroy", "appDestroy"),
                ShadowBreamNative.calls.subList(from, ShadowBreamNative.calls.size()));
        assertTrue(AppRun.sent("opera_exit_action"));
    }
}
