package com.opera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.opera.pi.ApplicationHelperService;
import com.opera.stubs.ShadowBreamNative;
import com.opera.stubs.ShadowOperaActivities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part in starting the app: launches Opera, takes it through the pause and stop
 * that follow its moveTaskToBack, shows the splash it asks for, runs the services it starts and
 * raises it again, idling the main looper until the engine's UI is up and painted.
 */
public class AppRun {
    public ActivityController<Opera> opera;
    public ActivityController<SplashScreen> splash;
    public boolean splashShown, splashClosed, resumed;

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.opera", Opera.class.getName()));
    }

    /** Starts Opera with the intent and waits until the engine's UI is up and painted. */
    public static AppRun start(Intent intent) {
        AppRun run = launch(intent);
        run.untilUp();
        return run;
    }

    /** Launches Opera with the intent, as far as the stop that follows its moveTaskToBack. */
    public static AppRun launch(Intent intent) {
        resetProcess();
        AppRun run = new AppRun();
        run.opera = Robolectric.buildActivity(Opera.class, intent).create().start().resume().visible();
        if (!shadowOf(run.opera.get()).isTaskMovedToBack()) {
            throw new AssertionError("Opera did not move its task to the back");
        }
        // The task goes to the back: the first pause lays out the UI, then the stop follows.
        run.opera.pause();
        run.until(() -> Bream.getView() != null, "the view laid out");
        run.opera.stop();
        return run;
    }

    /** Plays the system until the UI is initialized, Opera raised and the page painted. */
    public void untilUp() {
        until(() -> opera.get().isInitialized() && splashClosed && resumed
                && ShadowBreamNative.paints > 0, "the UI up and painted");
        waitPainted();
    }

    /** Waits for the display thread to paint the current state. */
    public void waitPainted() {
        int seen = ShadowBreamNative.paints;
        BreamNative.requestRedraw();
        until(() -> ShadowBreamNative.paints > seen, "a paint");
    }

    /** Idles the main looper, doing the system's part, until the condition holds. */
    public void until(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            systemPart();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void systemPart() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        List<Intent> services = new ArrayList<Intent>();
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            services.add(i);
        }
        for (Intent i : services) {
            if (ApplicationHelperService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(ApplicationHelperService.class, i).create().startCommand(0, 1);
            }
        }
        List<Intent> activities = new ArrayList<Intent>();
        for (Activity a : new Activity[] {opera.get(), splash == null ? null : splash.get()}) {
            for (Intent i; a != null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                activities.add(i);
            }
        }
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            activities.add(i);
        }
        for (Intent i : activities) {
            String target = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (target.equals(SplashScreen.class.getName()) && splash == null) {
                splash = Robolectric.buildActivity(SplashScreen.class, i).setup();
                splashShown = true;
            } else if (target.equals(Opera.class.getName())) {
                if (!resumed) {
                    opera.restart().resume();
                    resumed = true;
                }
            } else {
                started.add(i);
            }
        }
        if (splash != null && !splashClosed && splash.get().isFinishing()) {
            splash.pause().stop().destroy();
            splashClosed = true;
        }
    }

    /** Activities the app started that are not part of its start. */
    public final List<Intent> started = new ArrayList<Intent>();

    /** Live engine threads. */
    public static List<Thread> engineThreads() {
        List<Thread> live = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof GogiThread || t instanceof BreamThread) {
                live.add(t);
            }
        }
        return live;
    }

    /** Exits through the engine (J8 path) if it still runs, and stops the display thread. */
    public void stop() {
        if (!engineThreads().isEmpty()) {
            BreamNative.requestExit();
            until(() -> engineThreads().isEmpty() && opera.get().isFinishing(), "the exit");
        }
        if (Bream.getView() instanceof OperaSwView) {
            ((OperaSwView) Bream.getView()).getDisplayThread().off();
        }
    }

    /** A new process: the app's static state as it is at the start. */
    static void resetProcess() {
        ShadowBreamNative.reset();
        ShadowOperaActivities.notified.clear();
        Bream.setInited(false);
        Bream.s_intentList.clear();
        Bream.setView(null);
        Opera.sIsMinimized = false;
        BreamNative.bream_fullscreen_setting = false;
        try {
            for (Field f : new Field[] {NativeInput.class.getDeclaredField("s_nativeInput"),
                    OperaPlayer.class.getDeclaredField("instance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
