/*
 * Drives Opera through Robolectric while playing the system's side. launch resets the app's static
 * state, builds and resumes Opera, then pauses it once it has moved its task back. start and
 * untilUp then loop through until, which on each round advances the main looper 10 ms and runs
 * systemPart. systemPart stops the paused activity once a view exists, runs
 * ApplicationHelperService starts, builds the splash, tears it down when it finishes and delivers
 * the intents that raise Opera. The resumed and paused flags mirror the lifecycle state this class
 * has driven Opera into, and tests read started, startedServices and splashClosed after waiting.
 */
package com.opera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.opera.pi.ApplicationHelperService;
import com.opera.pi.device_api.camera.PreviewSurface;
import com.opera.stubs.ShadowBreamNative;
import com.opera.stubs.ShadowOperaActivities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
    /**
     * Set only by this class as it moves the controllers; resumed and paused are never both true
     * after a step.
     */
    public boolean splashShown, splashClosed, resumed, paused;
    /** Activities the app started that are not part of its start. */
    public final List<Intent> started = new ArrayList<Intent>();
    /** Services the app started that are not part of its start. */
    public final List<Intent> startedServices = new ArrayList<Intent>();

    /**
     * An explicit MAIN/LAUNCHER intent naming Opera, the kind the home screen sends.
     */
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

    /**
     * Launches Opera with the intent, up to the pause that follows its moveTaskToBack; nothing of
     * the engine runs before the main looper idles.
     */
    public static AppRun launch(Intent intent) {
        resetProcess();
        AppRun run = new AppRun();
        // visible() attaches the window so views can be found and drawn. From here on, every
        // lifecycle move goes through this class, which tracks it in resumed and paused.
        run.opera = Robolectric.buildActivity(Opera.class, intent).create().start().resume().visible();
        run.resumed = true;
        // The splash broadcast sent by onCreate is handled before the pause that starts the engine.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the splash that the broadcast asked for, so it is up before movedBack pauses
        // Opera.
        run.startActivities();
        // Opera must call moveTaskToBack during this first idle; otherwise the launch fails.
        if (!run.movedBack()) {
            throw new AssertionError("Opera did not start hidden");
        }
        return run;
    }

    /** Plays the system until the UI is initialized, Opera raised and the page painted. */
    public void untilUp() {
        // All four must hold in the same round: the engine reports initialization, the splash has
        // finished and been torn down, Opera has been raised again, and at least one frame has
        // been painted.
        until(() -> opera.get().isInitialized() && splashClosed && resumed
                && ShadowBreamNative.paints > 0, "the UI up and painted");
        // One more paint is awaited, because the first paint may have come before the raise or
        // before the splash closed.
        waitPainted();
    }

    /** Waits for the display thread to paint the current state. */
    public void waitPainted() {
        // The count is read before the redraw request, so a paint caused by the request is not
        // missed even if it lands before polling starts.
        int seen = ShadowBreamNative.paints;
        BreamNative.requestRedraw();
        until(() -> ShadowBreamNative.paints > seen, "a paint");
    }

    /** Idles the main looper, doing the system's part, until the condition holds. */
    public void until(BooleanSupplier done, String what) {
        // The 20 s limit is wall-clock time, while idleFor advances the looper's simulated clock
        // by 10 ms per round; a wait of 1000 simulated ms therefore takes 100 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // systemPart runs before the check, so the condition sees the lifecycle moves and
            // service starts made in this round.
            systemPart();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition that becomes true on the
            // last round still returns.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The real sleep lets threads running outside the looper, such as the engine and
                // display threads, make progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pauses Opera when it moved its task to the back; the system has then handled the move. */
    private boolean movedBack() {
        // Only a resumed Opera can be moved back; a flag seen while Opera is paused or stopped is
        // left for a later round.
        if (!resumed || !shadowOf(opera.get()).isTaskMovedToBack()) {
            return false;
        }
        try {
            // The shadow's flag is cleared through reflection right after it is seen, so each
            // moveTaskToBack leads to exactly one pause.
            Field f = ShadowActivity.class.getDeclaredField("isTaskMovedToBack");
            f.setAccessible(true);
            f.set(shadowOf(opera.get()), false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        opera.pause();
        resumed = false;
        paused = true;
        return true;
    }

    private void systemPart() {
        // The stop follows the pause once the window was drawn.
        if (!movedBack() && paused && Bream.getView() != null) {
            // movedBack is evaluated first, so a pause made in this round never gets its stop in
            // the same round; clearing paused means each pause gets at most one stop.
            opera.stop();
            paused = false;
        }
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> services = new ArrayList<Intent>();
        // getNextStartedService removes each intent as it returns it, so every start is handled
        // once across all rounds.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            services.add(i);
        }
        for (Intent i : services) {
            if (ApplicationHelperService.class.getName().equals(i.getComponent().getClassName())) {
                // The helper service is run in the system's place with flags 0 and startId 1; all
                // other services are only recorded.
                Robolectric.buildService(ApplicationHelperService.class, i).create().startCommand(0, 1);
            } else {
                startedServices.add(i);
            }
        }
        // Runs after the services, so the Opera start made by ApplicationHelperService is
        // delivered in the same round.
        startActivities();
        // The splash is torn down once, after it has called finish; splashClosed then stays true
        // for the rest of the run.
        if (splash != null && !splashClosed && splash.get().isFinishing()) {
            splash.pause().stop().destroy();
            splashClosed = true;
        }
    }

    private void startActivities() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> activities = new ArrayList<Intent>();
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            activities.add(i);
        }
        for (Intent i : activities) {
            // An intent without a component gets an empty target and so lands in started.
            String target = i.getComponent() == null ? "" : i.getComponent().getClassName();
            // Only the first splash start is built; a later one falls through to started.
            if (target.equals(SplashScreen.class.getName()) && splash == null) {
                splash = Robolectric.buildActivity(SplashScreen.class, i).setup();
                splashShown = true;
            } else if (target.equals(Opera.class.getName())) {
                // Raised (singleTask): restarted, handed the intent through onNewIntent and resumed.
                if (!resumed) {
                    (paused ? opera : opera.restart()).newIntent(i).resume();
                    // A paused Opera only needs resuming, while a stopped one goes through restart
                    // first; either way it is now resumed and not paused.
                    resumed = true;
                    paused = false;
                } else {
                    // Opera is already in front, so only the new intent is delivered.
                    opera.newIntent(i);
                }
            } else {
                started.add(i);
            }
        }
    }

    /** A tap on the engine's view. */
    public void tap(int x, int y) {
        // The events go straight to the engine's view, so x and y are in that view's coordinates.
        View view = opera.get().findViewById(R.id.my_view);
        long now = SystemClock.uptimeMillis();
        // Down and up share the down time and the point, and the up comes 50 ms of event time
        // later with no move in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether a broadcast with the action went out. */
    public static boolean sent(String action) {
        // Scans every broadcast the application has sent so far, including those from earlier
        // steps of the same test.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Live engine threads. */
    public static List<Thread> engineThreads() {
        List<Thread> live = new ArrayList<Thread>();
        // Threads are matched by class, so engine threads are found whatever their names.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof GogiThread || t instanceof BreamThread) {
                live.add(t);
            }
        }
        return live;
    }

    /** Exits through the engine if it still runs, and stops the display thread. */
    public void stop() {
        // Skipped when the engine has already exited, as after a test that pressed Back on the
        // first page.
        if (!engineThreads().isEmpty()) {
            BreamNative.requestExit();
            until(() -> engineThreads().isEmpty() && opera.get().isFinishing(), "the exit");
        }
        // The display thread is turned off even when the engine was already gone.
        if (Bream.getView() instanceof OperaSwView) {
            ((OperaSwView) Bream.getView()).getDisplayThread().off();
        }
    }

    /** A new process: the app's static state as it is at the start. */
    static void resetProcess() {
        // Statics outlive a single test in the shared JVM, so each one is put back to its value at
        // app start before Opera is built.
        ShadowBreamNative.reset();
        ShadowOperaActivities.notified.clear();
        Bream.setInited(false);
        Bream.s_intentList.clear();
        Bream.setView(null);
        Opera.sIsMinimized = false;
        BreamNative.bream_fullscreen_setting = false;
        try {
            // These fields hold single instances; each is set to null through reflection, and
            // passing null as the target works because the fields are static.
            for (Field f : new Field[] {NativeInput.class.getDeclaredField("s_nativeInput"),
                    OperaPlayer.class.getDeclaredField("instance"),
                    PreviewSurface.class.getDeclaredField("sInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
