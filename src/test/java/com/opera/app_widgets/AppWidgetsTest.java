/*
 * Drives the app widgets end to end: ConfigurationActivity, the provider's broadcasts from the
 * home screen, UpdateService, and the OperaWidgetManager events that reach Handler.
 * WidgetsTestBase supplies the engine started by startOpera, installed widgets, app widget ids on
 * a shadow home screen, bindings read from the database, and the bitmap shown for an app widget.
 * pump lets queued work run. The tests check which dialog appears, what result an activity
 * returns, how many managers are connected, and which icon is drawn as the widget's state changes.
 */
package com.opera.app_widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.opera.AppRun;
import com.opera.BreamNative;
import com.opera.Opera;
import com.opera.OperaWidgetManager;
import com.opera.R;
import com.opera.widgets.WidgetsTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppWidgetsTest extends WidgetsTestBase {

    /**
     * Starts the activity the way the home screen asks for configuration, with the configure
     * action and the app widget id. The activity is only created, not started or resumed.
     */
    private ActivityController<ConfigurationActivity> configure(int appWidgetId) {
        return Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                .create();
    }

    /**
     * The most recent alert dialog, so a call made right after configure reads the dialog that
     * activity just opened.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The configuration screen's three faces, backing out, picking, and the drawn icon. */
    @Test
    public void configureAppWidget() throws Exception {
        startOpera(null);
        int id = addAppWidgets(1)[0];

        Activity waiting = configure(id).get();
        // Until the EULA is agreed, configuration only shows a wait message. Cancelling it
        // finishes the activity with RESULT_CANCELED.
        assertEquals(app.getString(R.string.appwidget_configuration_dialog_wait_for_eula_agreed),
                shadowOf(dialog()).getMessage());
        dialog().cancel();
        pump();
        assertTrue(waiting.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(waiting).getResultCode());

        // Once the EULA is agreed but no widget is installed, the no-widget message is shown
        // instead.
        BreamNative.setEulaAgreed();
        configure(id);
        assertEquals(app.getString(R.string.appwidget_configuration_dialog_no_widget_msg),
                shadowOf(dialog()).getMessage());

        install("w1", "Clock", icon(20, 20, Color.BLUE));
        // With a widget installed, cancelling the picker returns canceled and stores no binding.
        Activity backedOut = configure(id).get();
        dialog().cancel();
        pump();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
        assertTrue(bindings("w1").isEmpty());

        Activity picking = configure(id).get();
        // The picker has one row per installed widget. Each row is a TextView holding the widget's
        // name, with the very same default-icon Bitmap as its left compound drawable.
        ListAdapter list = dialog().getListView().getAdapter();
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getView(0, null, dialog().getListView());
        assertEquals("Clock", row.getText().toString());
        Bitmap listed = ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap();
        assertSame(widget("w1").getDefaultIcon(), listed);

        // Picking a row returns RESULT_OK with the app widget id in the result intent, finishes
        // the activity, and stores the binding under "w1".
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picking).getResultCode());
        assertEquals(id, shadowOf(picking).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(picking.isFinishing());
        assertEquals(id, bindings("w1").get(0).getAppWidgetId());

        // The drawn icon is checked only after pump lets queued work run.
        pump();
        assertTrue(isIcon(shown(id), Color.BLUE));
    }

    /** The home screen's broadcast to the provider of an app widget. */
    private void homeSends(int id, String action) {
        // Calls the provider's onReceive directly with the id extra, as the system broadcast
        // would. The pump afterwards runs the work that call starts.
        shadowOf(home).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        pump();
    }

    private void deleteAppWidget(int id) {
        homeSends(id, AppWidgetManager.ACTION_APPWIDGET_DELETED);
    }

    /** Enable, update, destroy, delete, disable; the manager stays connected while any is bound. */
    @Test
    public void appWidgetLifecycle() throws Exception {
        startOpera(null);
        install("w1", "Clock", icon(20, 20, Color.BLUE));
        int[] ids = addAppWidgets(2);
        // Installing a widget and adding app widgets connects no manager by itself.
        assertTrue(activeManagers().isEmpty());
        bind(ids[0], "w1");
        bind(ids[1], "w1");
        // Enabled again with app widgets bound (as after a restart): the manager connects.
        homeSends(ids[0], AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(1, activeManagers().size());

        // An update keeps the single manager and draws the installed blue icon on both app
        // widgets.
        updateAppWidgets(ids);
        assertEquals(1, activeManagers().size());
        assertTrue(isIcon(shown(ids[0]), Color.BLUE));
        assertTrue(isIcon(shown(ids[1]), Color.BLUE));

        // A connected UpdateService that the system destroys leaves no manager behind.
        ServiceController<UpdateService> other = Robolectric.buildService(UpdateService.class,
                new Intent(app.getString(R.string.action_app_widget_enabled_msg))).create().startCommand(0, 1);
        // A second UpdateService started with the enabled action connects a manager of its own.
        // Destroying that service removes only its manager, leaving one.
        assertEquals(2, activeManagers().size());
        other.destroy();
        assertEquals(1, activeManagers().size());

        // Deleting one of two bindings keeps the manager connected, because another app widget is
        // still bound. The widget's list now holds only the other id.
        deleteAppWidget(ids[0]);
        assertEquals(1, bindings("w1").size());
        assertEquals(ids[1], widget("w1").getAppWidgetsList()[0]);
        assertEquals(1, activeManagers().size());

        // With the last binding deleted, the manager is gone before DISABLED arrives. The DISABLED
        // broadcast after it leaves nothing connected.
        deleteAppWidget(ids[1]);
        assertTrue(bindings("w1").isEmpty());
        assertTrue(activeManagers().isEmpty());

        homeSends(ids[1], AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(activeManagers().isEmpty());
    }

    /**
     * A click with the app not running starts it in the background, then opens the widget and
     * raises the app: the splash closes and the app comes to the front.
     */
    @Test
    public void clickOpensWidgetStartingTheAppFirst() throws Exception {
        startOpera(null);
        install("w1", "Clock", icon(20, 20, Color.BLUE));
        // With no activity set, the click finds the app not running, and no manager is connected
        // after the update. Earlier started activities are cleared so the next one read comes from
        // the click.
        com.opera.Bream.setActivity(null);
        int id = addAppWidgets(1)[0];
        bind(id, "w1");
        updateAppWidgets(id);
        assertTrue(activeManagers().isEmpty());
        shadowOf(app).clearNextStartedActivities();

        // Clicking the drawn image starts the Opera activity with the background-startup extra set
        // to true.
        appWidgetView(id).findViewById(R.id.appwidget_image).performClick();
        pump();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Opera.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(app.getString(R.string.action_background_startup), false));

        // AppRun.launch runs Opera from that intent. Services the app starts are run by hand in
        // order, including any queued while others run, until the splash has closed and the
        // activity has resumed.
        AppRun run = AppRun.launch(started);
        try {
            run.until(() -> {
                while (!run.startedServices.isEmpty()) {
                    run(run.startedServices.remove(0));
                }
                return run.splashClosed && run.resumed;
            }, "the splash closed and the app raised");
            // Afterwards exactly one manager is connected, and the widget is running in the
            // APPLICATION state.
            assertEquals(1, activeManagers().size());
            assertEquals(OperaWidgetManager.State.APPLICATION, widget("w1").getState());
            assertTrue(widget("w1").isRunning());
        } finally {
            run.stop();
        }
    }

    /** The manager's events reach Handler through Listener and pick the icon shown. */
    @Test
    public void widgetManagerEventsKeepAppWidgetCurrent() throws Exception {
        startOpera(null);
        // A 200 by 100 icon is scaled to 160 by 80 and drawn as the dynamic icon.
        install("w1", "Clock", icon(200, 100, Color.RED));
        int id = addAppWidgets(1)[0];
        bind(id, "w1");

        // list and persistent id: widget 1 is "w1"; icon data: the dynamic icon, scaled down
        WidgetData w = widget("w1");
        assertSame(w, WidgetContainer.getInstance(app).getWidget(1));
        assertEquals(1, w.getWidgetId());
        assertSame(w.getDynamicIcon(), shown(id));
        assertEquals(160, shown(id).getWidth());
        assertEquals(80, shown(id).getHeight());
        assertTrue(isIcon(shown(id), Color.RED));

        OperaWidgetManager manager = (OperaWidgetManager) activeManagers().get(0);
        // m_conn is read by reflection so events can be sent on the manager's own connection, as
        // the engine would send them. Their handling is queued on the main looper, so each event
        // is followed by idle.
        int conn = ReflectionHelpers.getField(manager, "m_conn");
        OperaWidgetManager.eventWidgetState(conn, 1, 1, 0, 0, 0);    // stopped
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped widget loses its dynamic icon, so the default icon is drawn.
        assertNull(w.getDynamicIcon());
        assertEquals(OperaWidgetManager.State.STOPPED, w.getState());
        assertSame(w.getDefaultIcon(), shown(id));

        // Static icon data of 200 by 100 ends up 48 wide, not 160 as on the dynamic path, and it
        // becomes the drawn icon.
        OperaWidgetManager.eventStaticIconData(conn, 1, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(w.getStaticIcon(), shown(id));
        assertEquals(48, shown(id).getWidth());
        assertTrue(isIcon(shown(id), Color.RED));

        OperaWidgetManager.eventIconData(conn, 1, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Icon data sets a new dynamic icon and clears the static one, so the dynamic icon is
        // drawn again.
        assertNull(w.getStaticIcon());
        assertSame(w.getDynamicIcon(), shown(id));

        assertFalse(w.isVisible());
        OperaWidgetManager.eventIconVisibilityChangeFailed(conn, 1, 3);
        manager.requestWidgetStatus(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After a failed visibility change and a status request, the widget reports visible.
        assertTrue(w.isVisible());

        // The engine closes the connection while the list asked for is on its way.
        manager.requestGetWidgetList();
        OperaWidgetManager.eventConnectionClosed(conn);
        shadowOf(Looper.getMainLooper()).idle();
        // With a list request still pending, a closed connection leaves the manager disconnected.
        assertFalse(manager.isConnected());
    }
}
