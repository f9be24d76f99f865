// Stand-in for the native widget manager behind OperaWidgetManager's natives (see the class comment).
package com.opera.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.opera.Bream;
import com.opera.BreamNative;
import com.opera.OperaWidgetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the native widget manager behind OperaWidgetManager's native_* methods. It gives
 * out connection ids, knows the widgets WidgetRuntime installed (numbered 1, 2, ...) and answers
 * each request through OperaWidgetManager's static event methods, posted on Bream.getHandler() as
 * the engine's thread would; closed connections get no answers.
 */
@Implements(OperaWidgetManager.class)
public class ShadowOperaWidgetManager {

    static final Set<Integer> sOpen = new HashSet<Integer>();
    static int sLastConnection = 0;

    private static void answer(final int conn, final Runnable event) {
        Bream.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (sOpen.contains(conn)) {
                    event.run();
                }
            }
        });
    }

    private static void answerState(final int conn, final WidgetRuntime.Widget w) {
        final int state = w.state;
        final int visible = w.visible ? 1 : 0;
        final int running = w.running ? 1 : 0;
        answer(conn, new Runnable() {
            public void run() {
                OperaWidgetManager.eventWidgetState(conn, w.number, state, visible, running, 0);
            }
        });
    }

    @Implementation
    protected int native_open() {
        sOpen.add(++sLastConnection);
        return sLastConnection;
    }

    @Implementation
    protected void native_close(int conn) {
        sOpen.remove(conn);
    }

    // The manager's own UI, window sizes and ownership are nothing the Java side reads back, so
    // these calls change nothing here.
    @Implementation
    protected void native_activateWM(int conn) {
    }

    @Implementation
    protected void native_deactivateWM(int conn) {
    }

    @Implementation
    protected void native_maximize(int conn, int widget_id) {
    }

    @Implementation
    protected void native_setWidgetSize(int conn, int widget_id, int width, int height) {
    }

    @Implementation
    protected void native_startWidget(int conn, int widget_id) {
        setRunning(conn, widget_id, true);
    }

    @Implementation
    protected void native_stopWidget(int conn, int widget_id) {
        setRunning(conn, widget_id, false);
    }

    private static void setRunning(int conn, int widget_id, boolean running) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            w.running = running;
            answerState(conn, w);
        }
    }

    /** Shows the widget as an application, and raises the app's window as the engine does. */
    @Implementation
    protected void native_uiShowWidget(int conn, int widget_id) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            w.state = OperaWidgetManager.State.APPLICATION.ordinal();
            w.running = true;
            answerState(conn, w);
            BreamNative.raiseApplicationWidnow(true);
        }
    }

    @Implementation
    protected void native_setWidgetIconVisible(final int conn, final int widget_id,
                                               boolean visible) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            w.visible = visible;
        } else {
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventIconVisibilityChangeFailed(conn, widget_id, 1);
                }
            });
        }
    }

    @Implementation
    protected void native_requestwidgetinfo(final int conn, int widget_id) {
        final WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventWidgetInfo(conn, w.number, w.name, "", "", "", "",
                            false, true);
                }
            });
        }
    }

    @Implementation
    protected void native_findWidget(final int conn, int widget_id) {
        final WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventPersistentWidgetId(conn, w.number, w.id);
                }
            });
        }
    }

    @Implementation
    protected void native_findWidget(final int conn, String persistent_id) {
        final WidgetRuntime.Widget w = WidgetRuntime.find(persistent_id);
        if (w != null) {
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventPersistentWidgetId(conn, w.number, w.id);
                }
            });
        }
    }

    @Implementation
    protected void native_requestwidgetlist(final int conn) {
        final int[] list = new int[WidgetRuntime.sInstalled.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = WidgetRuntime.sInstalled.get(i).number;
        }
        answer(conn, new Runnable() {
            public void run() {
                OperaWidgetManager.eventWidgetList(conn, list);
            }
        });
    }

    @Implementation
    protected void native_requestwidgetstatus(int conn, int widget_id) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null) {
            answerState(conn, w);
        }
    }

    @Implementation
    protected void native_requesticondata(final int conn, int widget_id) {
        final WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null && w.icon != null) {
            w.iconRequested = true;
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventIconData(conn, w.number, w.icon.getWidth(),
                            w.icon.getHeight());
                }
            });
        }
    }

    @Implementation
    protected void native_requeststaticicondata(final int conn, int widget_id) {
        final WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (w != null && w.icon != null) {
            w.iconRequested = true;
            answer(conn, new Runnable() {
                public void run() {
                    OperaWidgetManager.eventStaticIconData(conn, w.number, w.icon.getWidth(),
                            w.icon.getHeight());
                }
            });
        }
    }

    /** 0 for a closed connection or unknown widget, 1 before icon data was requested, then 2. */
    @Implementation
    protected int native_iconDataStatus(int conn, int widget_id) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (!sOpen.contains(conn) || w == null) {
            return 0;
        }
        return w.iconRequested ? 2 : 1;
    }

    /** Draws the widget's icon scaled to fill the bitmap. */
    @Implementation
    protected boolean native_paintIconToBitmap(int conn, int widget_id, Bitmap outBitmap) {
        WidgetRuntime.Widget w = WidgetRuntime.get(widget_id);
        if (native_iconDataStatus(conn, widget_id) != 2 || w.icon == null) {
            return false;
        }
        new Canvas(outBitmap).drawBitmap(w.icon, null,
                new Rect(0, 0, outBitmap.getWidth(), outBitmap.getHeight()), new Paint());
        return true;
    }

    @Implementation
    protected void native_claimOwnership(int conn, int widget_id) {
    }
}
