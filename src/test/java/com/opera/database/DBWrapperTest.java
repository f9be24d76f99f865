/*
 * Tests the two database wrappers, one for installed widgets and one for app widget bindings, and
 * the rule WidgetsDatabaseService applies to duplicate ids. WidgetDBWrapper rows hold a persistent
 * id, a number, a name and an icon path. AppWidgetDBWrapper rows pair an app widget id with a
 * persistent id. Each wrapper is opened in the test and closed at its end.
 */
package com.opera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.opera.R;
import com.opera.widgets.Installer;
import com.opera.widgets.WidgetsDatabaseService;
import com.opera.widgets.WidgetsTestBase;

import org.junit.Test;

import java.util.List;

public class DBWrapperTest extends WidgetsTestBase {

    @Test
    public void addFindUpdateRemove() {
        WidgetDBWrapper db = new WidgetDBWrapper(app);
        long first = db.add(new WidgetInfo("b", 1, "Bee", "/i/1"));
        long second = db.add(new WidgetInfo("a", 2, "Ant", null));
        // add returns the new row's id, and the second id is larger than the first.
        assertTrue(second > first);

        // getAll sorts by the given attribute. By name, "Ant" comes before "Bee", so the first row
        // has id "a".
        List<WidgetInfo> all = db.getAll(WidgetInfo.Attr.WIDGET_NAME);
        assertEquals("a", all.get(0).getWidgetId());
        assertEquals("Bee", db.findBy(WidgetInfo.Attr.WIDGET_ID, "b").get(0).getWidgetName());
        // No match gives an empty list, not null.
        assertTrue(db.findBy(WidgetInfo.Attr.WIDGET_ID, "x").isEmpty());

        db.updateAttrBy(WidgetInfo.Attr.WIDGET_NAME, "Bug", WidgetInfo.Attr.WIDGET_ID, "b");
        // Renames the persistent id "a" to "a2" and keeps the rest of the row, so "Ant" is found
        // under the new id.
        db.updatePersistentIdBy(WidgetInfo.Attr.WIDGET_ID, "a", "a2");
        assertEquals("Bug", db.findBy(WidgetInfo.Attr.WIDGET_ID, "b").get(0).getWidgetName());
        assertEquals("Ant", db.findBy(WidgetInfo.Attr.WIDGET_ID, "a2").get(0).getWidgetName());

        db.removeBy(WidgetInfo.Attr.WIDGET_ID, "b");
        // Removing an id that is not stored is no error and removes nothing, so one row is left.
        db.removeBy(WidgetInfo.Attr.WIDGET_ID, "none");
        assertEquals(1, db.getAll(WidgetInfo.Attr.WIDGET_ID).size());
        db.close();

        AppWidgetDBWrapper apps = new AppWidgetDBWrapper(app);
        apps.add(new AppWidgetInfo(7, "a2"));
        apps.add(new AppWidgetInfo(8, "a2"));
        // Removing by app widget id 7 leaves the other binding to the same persistent id.
        apps.removeBy(AppWidgetInfo.Attr.APP_WIDGET_ID, 7);
        List<AppWidgetInfo> left = apps.findBy(AppWidgetInfo.Attr.WIDGET_ID, "a2");
        assertEquals(1, left.size());
        assertEquals(8, left.get(0).getAppWidgetId());
        apps.close();
    }

    /** The service refuses to delete or update a widget id that is stored twice. */
    @Test
    public void serviceRefusesNotUniqueWidgetId() {
        WidgetDBWrapper db = new WidgetDBWrapper(app);
        db.add(new WidgetInfo("dup", 1, "One", ""));
        db.add(new WidgetInfo("dup", 2, "Two", ""));
        // Sends both the delete and the update action, with a new id and name; pump lets the
        // service handle each. Afterwards both "dup" rows remain and no row has "new".
        for (int action : new int[] {R.string.action_widget_db_delete,
                                     R.string.action_widget_db_update}) {
            app.startService(new Intent(app.getString(action))
                    .setClass(app, WidgetsDatabaseService.class)
                    .putExtra(Installer.WidgetActionParams.WIDGET_ID, "dup")
                    .putExtra(Installer.WidgetActionParams.WIDGET_NEW_ID, "new")
                    .putExtra(Installer.WidgetActionParams.WIDGET_NAME, "New"));
            pump();
        }
        assertEquals(2, db.findBy(WidgetInfo.Attr.WIDGET_ID, "dup").size());
        assertTrue(db.findBy(WidgetInfo.Attr.WIDGET_ID, "new").isEmpty());
        db.close();
    }
}
