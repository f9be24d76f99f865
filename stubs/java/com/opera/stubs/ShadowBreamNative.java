// Stand-in for the native engine (libopera.so, libbream.so): every native method of BreamNative.
package com.opera.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.opera.Bream;
import com.opera.BreamNative;
import com.opera.OperaActivities;
import com.opera.pi.ApplicationHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BreamNative.class)
public class ShadowBreamNative {
    /** Constraint.URL of the text box constraints. */
    static final int CONSTRAINT_URL = 6;
    static final int TEXT_BOX = 1;

    /** Lifecycle calls in the order they came: init, run, stop and destroy steps. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, String> env = Collections.synchronizedMap(new HashMap<String, String>());
    public static final List<String> fonts = Collections.synchronizedList(new ArrayList<String>());
    /** Visited pages, the current one last; null stands for the start page. */
    public static final List<String> history = Collections.synchronizedList(new ArrayList<String>());
    /** Key events as {type, key, unicode}, pointer events as {type, x, y}, trackball as {x, y}. */
    public static final List<int[]> keys = Collections.synchronizedList(new ArrayList<int[]>());
    public static final List<int[]> pointers = Collections.synchronizedList(new ArrayList<int[]>());
    public static final List<int[]> movements = Collections.synchronizedList(new ArrayList<int[]>());
    /** Text box changes as {id, value}, finished boxes as {id, committed}. */
    public static final List<String[]> textBoxUpdates = Collections.synchronizedList(new ArrayList<String[]>());
    public static final List<String[]> textBoxesFinished = Collections.synchronizedList(new ArrayList<String[]>());
    public static final List<String> installedPaths = Collections.synchronizedList(new ArrayList<String>());

    public static volatile Bitmap bitmap;
    public static volatile int paints;
    /** What the last paint showed: the licence prompt's title, the page URL or "Start page". */
    public static volatile String painted;
    public static volatile boolean shown;
    public static volatile boolean minimized;
    public static volatile int width, height;

    private static final Object threads = new Object();
    private static boolean gogiStop, breamStop;
    private static int players;
    /** The completion last offered for the text box. */
    private static volatile String offered;

    public static void reset() {
        for (List<?> l : new List<?>[] {calls, fonts, history, keys, pointers, movements,
                textBoxUpdates, textBoxesFinished, installedPaths}) {
            l.clear();
        }
        env.clear();
        bitmap = null;
        offered = null;
        paints = 0;
        painted = null;
        shown = minimized = false;
        width = height = 0;
        synchronized (threads) {
            gogiStop = breamStop = false;
        }
    }

    /** The current page, null for the start page or before any. */
    public static String currentUrl() {
        synchronized (history) {
            return history.isEmpty() ? null : history.get(history.size() - 1);
        }
    }

    @Implementation
    protected static void loadLibs(Activity context) {
    }

    @Implementation
    protected static int getApp() {
        return 0;
    }

    @Implementation
    protected static int appInit(boolean vanillaFodler) {
        calls.add("appInit");
        return 0;
    }

    @Implementation
    protected static void logD(String tag, String log) {
        android.util.Log.d(tag, log);
    }

    @Implementation
    protected static void logD(String log) {
        android.util.Log.d("engine", log);
    }

    @Implementation
    protected static boolean surfaceResize(int w, int h) {
        return resize(w, h);
    }

    @Implementation
    protected static boolean resize(int w, int h) {
        width = w;
        height = h;
        BreamNative.requestRedraw();
        return true;
    }

    @Implementation
    protected static void hide() {
        shown = false;
    }

    @Implementation
    protected static void show() {
        shown = true;
    }

    @Implementation
    protected static void appDestroy() {
        calls.add("appDestroy");
    }

    @Implementation
    protected static void installWidget(String path) {
        installedPaths.add(path);
        WidgetRuntime.install(path);
    }

    /**
     * Pages of the schemes the engine shows become current; video files go to the player and
     * other schemes back to Java, both on Bream's handler as the engine's thread would call. Null
     * opens the start page only while no page is open, and keeps the current page otherwise.
     */
    @Implementation
    protected static void openUrl(final String url) {
        String lower = url == null ? "" : url.toLowerCase().replaceAll("[?#].*", "");
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
            final int player;
            synchronized (threads) {
                player = ++players;
            }
            Bream.getHandler().post(new Runnable() {
                public void run() {
                    OperaActivities.playVideo(url, player);
                }
            });
        } else if (url == null || lower.matches("(https?|file|about):.*")) {
            if (url != null || history.isEmpty()) {
                history.add(url);
            }
            BreamNative.requestRedraw();
        } else {
            Bream.getHandler().post(new Runnable() {
                public void run() {
                    BreamNative.handleUnknowProtocol(url);
                }
            });
        }
    }

    @Implementation
    protected static void commitPrefs() {
    }

    @Implementation
    protected static void appMinimize() {
        minimized = true;
    }

    @Implementation
    protected static void appMaximize() {
        minimized = false;
    }

    @Implementation
    protected static int opCreateOpera(String value1, String value2, String value3,
                                       String value4, String value5, String value6) {
        calls.add("opCreateOpera");
        return 0;
    }

    @Implementation
    protected static int opTerminateOpera() {
        calls.add("opTerminateOpera");
        return 0;
    }

    @Implementation
    protected static int gogiInit() {
        calls.add("gogiInit");
        return 0;
    }

    /** Makes the folder; fails when it cannot be had. */
    @Implementation
    protected static int chdir(String n) {
        File dir = new File(n);
        return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
    }

    @Implementation
    protected static int setenv(String name, String value, int override) {
        if (override != 0 || !env.containsKey(name)) {
            env.put(name, value);
        }
        return 0;
    }

    @Implementation
    protected static boolean canUseGPU(String infoString) {
        return false;
    }

    @Implementation
    protected static int gogiAddFont(String str) {
        return addFont(str);
    }

    @Implementation
    protected static int openGLInit() {
        return 0;
    }

    @Implementation
    protected static int gogiShutdown() {
        calls.add("gogiShutdown");
        return 0;
    }

    @Implementation
    protected static int displayThreadInit() {
        calls.add("displayThreadInit");
        return 0;
    }

    @Implementation
    protected static int gogiThreadInit() {
        calls.add("gogiThreadInit");
        return 0;
    }

    /** Blocks until gogiThreadStop. */
    @Implementation
    protected static void gogiThreadRun() {
        calls.add("gogiThreadRun");
        synchronized (threads) {
            while (!gogiStop) {
                try {
                    threads.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            gogiStop = false;
        }
    }

    @Implementation
    protected static void gogiThreadStop() {
        calls.add("gogiThreadStop");
        synchronized (threads) {
            gogiStop = true;
            threads.notifyAll();
        }
    }

    @Implementation
    protected static void gogiThreadDestroy() {
        calls.add("gogiThreadDestroy");
    }

    /**
     * Enter closes the text box; EditView passes its box id. In the URL bar that this stand-in
     * opens, it also opens what the bar holds, or the completion offered for it (a bare host as
     * http).
     */
    @Implementation
    protected static void textBoxReturnKey(int id) {
        String value = BreamNative.textBoxGetValue().trim();
        String completion = offered;
        if (completion != null && completion.startsWith(value)) {
            value = completion;
        }
        BreamNative.textBoxClose();
        if (id == TEXT_BOX) {
            openUrl(value.contains(":") ? value : "http://" + value);
        }
    }

    @Implementation
    protected static boolean reloadGPUObjects() {
        return true;
    }

    /** Draws the page into the kept bitmap; returns 0 when there is none. */
    @Implementation
    protected static int paint(int display_thread) {
        Bitmap b = bitmap;
        if (b == null) {
            return 0;
        }
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface());
        int w = b.getWidth();
        int bar = barHeight(b.getHeight());
        float text = bar * 0.45f;
        p.setTextSize(text);
        c.drawColor(Color.WHITE);
        if (!eulaAgreed()) {
            p.setColor(Color.rgb(0x20, 0x20, 0x20));
            p.setTextSize(text * 1.3f);
            p.setFakeBoldText(true);
            painted = "Licence agreement";
            c.drawText(painted, bar / 2, bar, p);
            p.setTextSize(text);
            p.setFakeBoldText(false);
            float y = bar * 2;
            for (String line : wrap(p, "Before you use the browser, read and accept the licence "
                    + "agreement. It sets out the terms under which you may use it.", w - bar)) {
                c.drawText(line, bar / 2, y, p);
                y += text * 1.5f;
            }
            p.setColor(Color.rgb(0x1b, 0x6e, 0x20));
            c.drawRect(bar / 2, y, w - bar / 2, y + bar, p);
            p.setColor(Color.WHITE);
            c.drawText("Tap to accept", bar, y + bar * 0.65f, p);
        } else {
            String url = currentUrl();
            painted = url == null ? "Start page" : url;
            p.setColor(Color.rgb(0x1f, 0x3a, 0x5f));
            c.drawRect(0, 0, w, bar, p);
            p.setColor(Color.WHITE);
            c.drawRect(bar / 8, bar / 8, w - bar / 8, bar - bar / 8, p);
            p.setColor(Color.rgb(0x20, 0x20, 0x20));
            c.drawText(painted, bar / 4, bar * 0.65f, p);
            c.drawText(url == null ? "Start page" : "Page: " + url, bar / 4, bar * 2, p);
            c.drawText("Pages in history: " + history.size(), bar / 4, bar * 3, p);
        }
        paints++;
        return 1;
    }

    @Implementation
    protected static boolean breamLoad(String jar_url, String jar_options) {
        calls.add("breamLoad");
        return true;
    }

    @Implementation
    protected static int breamMdeInit() {
        calls.add("breamMdeInit");
        return 0;
    }

    @Implementation
    protected static void breamThreadDestroy() {
        calls.add("breamThreadDestroy");
    }

    @Implementation
    protected static int breamThreadInit(int w, int h) {
        calls.add("breamThreadInit");
        return 0;
    }

    /** Reports the UI up, as the engine does, then blocks until breamThreadStop. */
    @Implementation
    protected static void breamThreadRun() {
        calls.add("breamThreadRun");
        BreamNative.sendOperaInitializedMessage();
        synchronized (threads) {
            while (!breamStop) {
                try {
                    threads.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            breamStop = false;
        }
    }

    @Implementation
    protected static void navigationMovement(int x, int y, long movementTime, int viewHeight) {
        movements.add(new int[] {x, y});
    }

    /** Back on release goes back in the history, or exits on the first page. */
    @Implementation
    protected static boolean handleKeyEvent(int type, int key, int unicode, int time) {
        keys.add(new int[] {type, key, unicode});
        if (type == Bream.Bream_KeyRelease && key == Bream.ENUM_KEY_BACK) {
            synchronized (history) {
                if (history.size() > 1) {
                    history.remove(history.size() - 1);
                    BreamNative.requestRedraw();
                    return true;
                }
            }
            BreamNative.requestExit();
        }
        return true;
    }

    /**
     * A tap on the licence prompt accepts it; after that a tap on the bar opens the URL text box.
     */
    @Implementation
    protected static boolean handlePointerEvent(int type, int x, int y, int duration, int meta_state) {
        pointers.add(new int[] {type, x, y});
        if (type != MotionEvent.ACTION_UP) {
            return true;
        }
        if (!eulaAgreed()) {
            BreamNative.setEulaAgreed();
            BreamNative.requestRedraw();
        } else if (bitmap != null && y < barHeight(bitmap.getHeight())) {
            int bar = barHeight(bitmap.getHeight());
            String url = currentUrl();
            BreamNative.textBoxSetInstance(TEXT_BOX);
            BreamNative.textBoxSetConstraints(CONSTRAINT_URL);
            BreamNative.textBoxSetValue(url == null ? "" : url);
            BreamNative.textBoxSetNotifyOnChange(true);
            BreamNative.textBoxSetPosition(bar / 4, bar / 8, bitmap.getWidth() - bar / 2, bar * 3 / 4, 0);
            BreamNative.textBoxShow();
        }
        return true;
    }

    /** Keeps the bitmap DisplayThread made; the handle is nonzero. */
    @Implementation
    protected static int bitmapPixels(Bitmap b) {
        bitmap = b;
        return 1;
    }

    @Implementation
    protected static void breamThreadStop() {
        calls.add("breamThreadStop");
        synchronized (threads) {
            breamStop = true;
            threads.notifyAll();
        }
    }

    @Implementation
    protected static void handlePendingMessages() {
    }

    @Implementation
    protected static int breamAddFont(String str) {
        return addFont(str);
    }

    /** Offers the first visited URL that starts with the typed text. */
    @Implementation
    protected static void textBoxUpdate(int id, String value, int begin_index, int end_index) {
        textBoxUpdates.add(new String[] {String.valueOf(id), value});
        offered = null;
        if (value == null || value.length() == 0) {
            return;
        }
        synchronized (history) {
            for (String url : history) {
                if (url != null && url.startsWith(value)) {
                    offered = url;
                    BreamNative.autoComplete(url, 0);
                    return;
                }
            }
        }
    }

    @Implementation
    protected static void textBoxFinished(int id, boolean canceled) {
        textBoxesFinished.add(new String[] {String.valueOf(id), String.valueOf(canceled)});
    }

    @Implementation
    protected static void virtualKeyboardChanged() {
    }

    private static int addFont(String path) {
        if (!new File(path).canRead()) {
            return -1;
        }
        fonts.add(path);
        return 0;
    }

    /** The sans font the engine was given, else the default. */
    private static Typeface typeface() {
        synchronized (fonts) {
            for (String f : fonts) {
                if (f.endsWith("/DroidSans.ttf")) {
                    return Typeface.createFromFile(f);
                }
            }
        }
        return Typeface.DEFAULT;
    }

    private static boolean eulaAgreed() {
        Activity a = Bream.getActivity();
        return a != null && ApplicationHelper.getBooleanPref(a, ApplicationHelper.ApplicationPrefs.EULA_AGREE);
    }

    private static int barHeight(int h) {
        return Math.max(32, h / 12);
    }

    private static List<String> wrap(Paint p, String text, float width) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (p.measureText(next) > width && line.length() > 0) {
                lines.add(line);
                next = word;
            }
            line = next;
        }
        lines.add(line);
        return lines;
    }
}
