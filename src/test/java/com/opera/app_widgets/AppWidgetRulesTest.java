/*
 * Checks the rules behind the home-screen app widgets' icons and ids. It covers how IconHelper
 * scales bitmaps, which icon Handler draws for a widget, and how WidgetContainer maps numeric
 * widget ids to persistent ids. WidgetsTestBase helpers do the setup: startOpera, install,
 * addAppWidgets and bind create an installed, bound widget, and shown reads back the bitmap drawn
 * for an app widget. Widgets are looked up by the persistent id "w1" or by a number placed in the
 * container's map.
 */
package com.opera.app_widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.opera.OperaWidgetManager;
import com.opera.R;
import com.opera.widgets.WidgetsTestBase;

import org.junit.Test;

public class AppWidgetRulesTest extends WidgetsTestBase {

    @Test
    public void iconHelperScalesDownKeepingAspectRatio() {
        IconHelper helper = new IconHelper(app);
        Bitmap small = icon(160, 20, Color.RED);
        // 160 by 20 already fits, so the very same instance comes back, not a copy.
        assertSame(small, helper.scaleDownIconIfNeeded(small));

        // The longer side drops to 160 and the other side keeps the ratio. 400 by 200 scales by
        // 0.4 to 160 by 80; 100 by 320 scales by 0.5 to 50 by 160.
        Bitmap wide = helper.scaleDownIconIfNeeded(icon(400, 200, Color.RED));
        assertEquals(160, wide.getWidth());
        assertEquals(80, wide.getHeight());
        Bitmap tall = helper.scaleDownIconIfNeeded(icon(100, 320, Color.RED));
        assertEquals(50, tall.getWidth());
        assertEquals(160, tall.getHeight());
        assertTrue(isIcon(tall, Color.RED));

        // The menu icon is 48 by 48 whatever the input shape, so a 64 by 32 input does not keep
        // its 2:1 ratio in the bitmap size.
        Bitmap menu = helper.scaleToMenuIcon(icon(64, 32, Color.RED));
        assertEquals(48, menu.getWidth());
        assertEquals(48, menu.getHeight());
    }

    /** Dynamic, then static, then default icon, then the bundled one; a stopped widget's dynamic icon goes. */
    @Test
    public void handlerIconPrecedence() throws Exception {
        startOpera(null);
        install("w1", "Clock", icon(20, 20, Color.RED));
        int id = addAppWidgets(1)[0];
        com.opera.Bream.setActivity(null);   // no widget manager connection
        bind(id, "w1");
        WidgetData w = widget("w1");
        Handler handler = new Handler(app);
        Bitmap dynamic = icon(30, 30, Color.GREEN);
        Bitmap still = icon(30, 30, Color.BLUE);
        w.setDynamicIcon(dynamic);
        w.setStaticIcon(still);

        // Each updateWidget redraws the bound app widget. After each icon is set to null, the next
        // source in the order is the one shown.
        handler.updateWidget("w1");
        assertSame(dynamic, shown(id));
        w.setDynamicIcon(null);
        handler.updateWidget("w1");
        assertSame(still, shown(id));
        w.setStaticIcon(null);
        handler.updateWidget("w1");
        assertSame(w.getDefaultIcon(), shown(id));
        w.setDefaultIcon(null);
        handler.updateWidget("w1");
        // With all three icons null, a bitmap decoded fresh from the bundled drawable is drawn.
        // Since it is a new decode, sameAs compares pixels rather than the instance.
        assertTrue(BitmapFactory.decodeResource(app.getResources(), R.drawable.appwidget_icon)
                .sameAs(shown(id)));

        // Maps number 5 to "w1", so that updateWidgetStatus, which takes the number, finds this
        // widget.
        WidgetContainer.getInstance(app).updateWidgetMap(5, "w1");
        w.setDynamicIcon(dynamic);
        // DOCKED and APPLICATION leave the dynamic icon in place; only STOPPED clears it.
        handler.updateWidgetStatus(null, 5, OperaWidgetManager.State.DOCKED, false, false);
        assertSame(dynamic, w.getDynamicIcon());
        handler.updateWidgetStatus(null, 5, OperaWidgetManager.State.APPLICATION, true, true);
        assertSame(dynamic, w.getDynamicIcon());
        handler.updateWidgetStatus(null, 5, OperaWidgetManager.State.STOPPED, false, true);
        assertNull(w.getDynamicIcon());
    }

    /** By persistent id from the database; by widget id only once mapped, until a reload. */
    @Test
    public void widgetContainerMaps() throws Exception {
        startOpera(null);
        install("w1", "One", icon(20, 20, Color.RED));
        install("w2", "Two", icon(20, 20, Color.RED));
        WidgetContainer container = WidgetContainer.getInstance(app);
        // Both installed widgets are read from the database. An unknown or null persistent id
        // gives null, and number 1 gives null before any mapping exists.
        assertEquals(2, container.getSize());
        assertEquals("Two", container.getWidget("w2").getName());
        assertNull(container.getWidget("none"));
        assertNull(container.getWidget((String) null));
        assertNull(container.getWidget(1));

        container.updateWidgetMap(1, "w2");
        // Mapping to a persistent id that is not installed adds nothing, so number 2 stays
        // unmapped.
        container.updateWidgetMap(2, "none");
        assertSame(container.getWidget("w2"), container.getWidget(1));
        assertEquals(1, container.getWidget("w2").getWidgetId());
        assertNull(container.getWidget(2));

        // A reload rebuilds the list from the database: numeric mappings are gone and the widget
        // id is back to -1.
        container.reloadWidgetsList(app);
        assertNull(container.getWidget(1));
        assertEquals(-1, container.getWidget("w2").getWidgetId());
    }
}
