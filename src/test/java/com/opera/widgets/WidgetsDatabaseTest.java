/*
 * Tests how widget installs, uninstalls and updates reach the widget database. One test opens a
 * .wgt from another app and checks that the insert request appears only after a tap. The others
 * fire the engine's install and uninstall broadcasts through BreamNative, or start the database
 * service directly. They then let WidgetsTestBase.pump run the services before reading the widget
 * and app-widget tables, the icon files and the app-widget views.
 */
package com.opera.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.opera.AppRun;
import com.opera.BreamNative;
import com.opera.app_widgets.UpdateService;
import com.opera.R;
import com.opera.database.WidgetDBWrapper;
import com.opera.database.WidgetInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class WidgetsDatabaseTest extends WidgetsTestBase {

    /**
     * Opens and closes its own WidgetDBWrapper for each lookup, so no connection stays open after
     * the call.
     */
    private List<WidgetInfo> rows(String widgetId) {
        WidgetDBWrapper db = new WidgetDBWrapper(app);
        List<WidgetInfo> rows = db.findBy(WidgetInfo.Attr.WIDGET_ID, widgetId);
        db.close();
        return rows;
    }

    /** A .wgt handed in by another app is installed only once the licence is accepted. */
    @Test
    public void wgtIntentInstallsOnceLicenceIsAccepted() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("file://" + wgt("http://w/clock", "Clock", icon(4, 2, Color.RED))));
        AppRun run = AppRun.start(AppRun.launcher());
        try {
            run.opera.newIntent(view);
            run.waitPainted();
            // Right after the first intent the screen is painted, but no insert request may have
            // been started yet.
            assertNull(started(run, WidgetsDatabaseService.class));

            run.tap(100, 200);
            // The same intent is sent again after the tap; only now must the insert request
            // appear.
            run.opera.newIntent(view);
            run.until(() -> started(run, WidgetsDatabaseService.class) != null, "the database service");
            // AppRun only records the services the app starts, so the test builds the database
            // service with that request and runs it itself, with flags 0 and start id 1.
            Robolectric.buildService(WidgetsDatabaseService.class,
                    started(run, WidgetsDatabaseService.class)).create().startCommand(0, 1);
            run.until(() -> started(run, UpdateService.class) != null, "UpdateService told");
            List<WidgetInfo> rows = rows("http://w/clock");
            assertEquals("Clock", rows.get(0).getWidgetName());
            // The installed row must point at an icon file that exists on disk.
            assertTrue(new File(rows.get(0).getWidgetIconPath()).exists());
        } finally {
            run.stop();
        }
    }

    /** The insert request the app started the service with, or null. */
    private Intent started(AppRun run, Class<?> service) {
        for (Intent i : run.startedServices) {
            // Both the class and the insert action must match, so other starts of the same service
            // are skipped, and the first matching request is returned.
            if (service.getName().equals(i.getComponent().getClassName())
                    && app.getString(R.string.action_widget_db_insert).equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** From the engine's side: installed -> database row, icon file, UpdateService told. */
    @Test
    public void engineInstallStoresWidgetAndIconOnceAndTellsUpdateService() throws Exception {
        startOpera(null);
        // The engine hands over ARGB_8888 pixels in the bitmap's own memory order.
        ByteBuffer pixels = ByteBuffer.allocate(4 * 2 * 4);
        icon(4, 2, Color.RED).copyPixelsToBuffer(pixels);
        byte[] red = pixels.array();
        // The id, the name and the pixels of the 4 by 2 bitmap go in; pump then lets the services
        // that the broadcast starts run.
        BreamNative.sendWidgetInstalledBroadcast("http://w/clock", "Clock", 7L, 4, 2, 4, red);
        pump();

        List<WidgetInfo> rows = rows("http://w/clock");
        assertEquals(1, rows.size());
        assertEquals("Clock", rows.get(0).getWidgetName());
        File icon = new File(rows.get(0).getWidgetIconPath());
        assertEquals(app.getDir("widget_icons", Context.MODE_PRIVATE), icon.getParentFile());
        // No open descriptor of this process may point at the icon file, so the writer must have
        // closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(icon.getCanonicalFile(), fd.getCanonicalFile()); // written and closed
        }
        Bitmap stored = BitmapFactory.decodeFile(icon.getPath());
        assertEquals(2, stored.getHeight());
        assertEquals(4, stored.getWidth());
        // icon() paints the top-left quarter white, here the rect (0,0)-(2,1). So pixel (0,0) is
        // white, and the far corner (3,1) keeps the red fill.
        assertEquals(Color.WHITE, stored.getPixel(0, 0));
        assertEquals(Color.RED, stored.getPixel(3, 1));

        // The last intent delivered to a service must be the insert notice to UpdateService that
        // names the widget id.
        Intent told = delivered.get(delivered.size() - 1);
        assertEquals(app.getString(R.string.action_widget_db_insert), told.getAction());
        assertEquals(UpdateService.class.getName(), told.getComponent().getClassName());
        assertEquals("http://w/clock", told.getStringExtra("WAPARAM_WIDGET_ID"));
        // WidgetContainer must also know the widget by its persistent id.
        assertEquals("Clock", widget("http://w/clock").getName());

        // Installing the same id again with another name must neither add a second row nor rename
        // the first one.
        BreamNative.sendWidgetInstalledBroadcast("http://w/clock", "Again", 8L, 4, 2, 4, red);
        pump();
        assertEquals(1, rows("http://w/clock").size());
        assertEquals("Clock", rows("http://w/clock").get(0).getWidgetName());
    }

    /** Uninstall removes row and icon, bound app widgets show the error layout; update renames. */
    @Test
    public void uninstallShowsErrorOnAppWidgetsAndUpdateRenamesInBothTables() throws Exception {
        startOpera(null);
        install("w1", "One", icon(20, 20, Color.BLUE));
        install("w2", "Two", icon(20, 20, Color.GREEN));
        // Two app widgets are added and each is bound to one widget; the update broadcast then
        // makes both show their icons.
        int[] ids = addAppWidgets(2);
        bind(ids[0], "w1");
        bind(ids[1], "w2");
        updateAppWidgets(ids);
        File iconFile = new File(rows("w1").get(0).getWidgetIconPath());
        assertTrue(iconFile.exists());
        assertNotNull(shown(ids[0]));

        // After w1 is uninstalled, its row, icon file and binding are gone. Its app widget shows
        // the error text in a layout with no image view, while the w2 one still shows a bitmap.
        BreamNative.sendWidgetUninstalledBroadcast("w1");
        pump();
        assertTrue(rows("w1").isEmpty());
        assertFalse(iconFile.exists());
        assertTrue(bindings("w1").isEmpty());
        assertNull(appWidgetView(ids[0]).findViewById(R.id.appwidget_image));
        assertTrue(viewText(appWidgetView(ids[0])).contains(app.getString(R.string.appwidget_error)));
        assertNotNull(shown(ids[1]));

        String icon2 = rows("w2").get(0).getWidgetIconPath();
        // Starting the database service with the update action moves w2 to the new id w2b and
        // renames it; no icon extra is sent.
        app.startService(new Intent(app.getString(R.string.action_widget_db_update))
                .setClass(app, WidgetsDatabaseService.class)
                .putExtra(Installer.WidgetActionParams.WIDGET_ID, "w2")
                .putExtra(Installer.WidgetActionParams.WIDGET_NEW_ID, "w2b")
                .putExtra(Installer.WidgetActionParams.WIDGET_NAME, "Two b"));
        pump();
        assertTrue(rows("w2").isEmpty());
        assertEquals("Two b", rows("w2b").get(0).getWidgetName());
        assertEquals(icon2, rows("w2b").get(0).getWidgetIconPath()); // no new icon: the old one stays
        // The binding of the second app widget must follow the new id.
        assertTrue(bindings("w2").isEmpty());
        assertEquals(ids[1], bindings("w2b").get(0).getAppWidgetId());
    }

    /**
     * Gathers text depth first: a TextView gives its own text, a view group gives the texts of its
     * children joined with no separator, and any other view gives an empty string.
     */
    private static String viewText(android.view.View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                text.append(viewText(g.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
