/*
 * Each test starts with freshProcess, which clears static state that lives on between Robolectric
 * tests. The test then builds its scene through helpers that each end in pump. pump alternates
 * between idling the main looper and taking one service start that the app queued, handing it to
 * run. run keeps one instance per service class and logs each intent in delivered. The icon helper
 * paints a pattern that isIcon and the database tests check by corner pixels.
 */
package com.opera.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.opera.Bream;
import com.opera.Opera;
import com.opera.OperaWidgetManager;
import com.opera.R;
import com.opera.app_widgets.OperaAppWidgetProvider;
import com.opera.app_widgets.UpdateService;
import com.opera.app_widgets.WidgetContainer;
import com.opera.app_widgets.WidgetData;
import com.opera.database.AppWidgetDBWrapper;
import com.opera.database.AppWidgetInfo;
import com.opera.stubs.WidgetRuntime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays the system's and the home screen's part for the widget tests: runs the services the app
 * starts, builds .wgt files, creates and reads app widgets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetsTestBase {
    /**
     * Holds the .wgt files that wgt writes; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected AppWidgetManager home;
    /** Every intent the services were started with, in order. */
    protected final List<Intent> delivered = new ArrayList<Intent>();
    /**
     * One live instance per service class name, made on its first intent and reused after that, so
     * any state a service keeps between starts carries over.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        home = AppWidgetManager.getInstance(app);
        // Statics live as long as the class loader; a new process would start without them.
        ReflectionHelpers.setStaticField(WidgetContainer.class, "sInstance", null);
        ((Collection<?>) ReflectionHelpers.getStaticField(UpdateService.class,
                "sDeletedAppWidgetsView")).clear();
        activeManagers().clear();
        Bream.setActivity(null);
        WidgetRuntime.reset();
    }

    protected static List<?> activeManagers() {
        return ReflectionHelpers.getStaticField(OperaWidgetManager.class, "g_active_managers");
    }

    protected Opera startOpera(Intent intent) {
        return Robolectric.buildActivity(Opera.class, intent).create().get();
    }

    /** Idles the main looper and runs each started service intent, as the system would. */
    protected void pump() {
        // Runs at most 100 rounds. Each round first idles the main looper, so posted work and
        // broadcasts run and may start services, then runs one queued start. The loop ends early
        // once nothing is queued; a longer chain of starts leaves the rest queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** Runs an UpdateService or WidgetsDatabaseService intent in its one service instance. */
    protected void run(Intent intent) {
        String cls = intent.getComponent().getClassName();
        // Starts of any other service are dropped and are not logged in delivered.
        if (!cls.equals(UpdateService.class.getName())
                && !cls.equals(WidgetsDatabaseService.class.getName())) {
            return;
        }
        Service service = services.get(cls);
        if (service == null) {
            Class<? extends Service> type = cls.equals(UpdateService.class.getName())
                    ? UpdateService.class : WidgetsDatabaseService.class;
            // create() runs onCreate once, on the first intent only.
            service = Robolectric.buildService(type, intent).create().get();
            services.put(cls, service);
        }
        delivered.add(intent);
        // The start id is the count of intents delivered so far, so ids run 1, 2, 3 across both
        // services.
        service.onStartCommand(intent, 0, delivered.size());
    }

    protected static Bitmap icon(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // Fills the whole bitmap with the colour, then paints the top-left quarter white. For a 4
        // by 2 icon that rect is (0,0)-(2,1), covering pixels (0,0) and (1,0), so the bottom-right
        // pixel keeps the colour. A width or height below 2 gives an empty rect and no white at
        // all.
        new Canvas(b).drawRect(0, 0, width / 2, height / 2, p);
        return b;
    }

    /** Writes a .wgt with config.xml and an icon PNG, as a widget author would. */
    protected String wgt(String id, String name, Bitmap icon) throws Exception {
        // The file is named after the widget name, so two wgt calls in one test need different
        // names.
        File f = tmp.newFile(name + ".wgt");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("config.xml"));
            // id and name go into the XML unescaped, so they must hold no markup characters.
            zip.write(("<?xml version=\"1.0\"?><widget xmlns=\"http://www.w3.org/ns/widgets\""
                    + " id=\"" + id + "\"><name>" + name + "</name>"
                    + "<icon src=\"img/icon.png\"/></widget>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("img/icon.png"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG keeps every pixel, so the pattern survives into the package.
            icon.compress(Bitmap.CompressFormat.PNG, 100, png);
            zip.write(png.toByteArray());
        }
        return f.getPath();
    }

    /** The engine installs a widget and the app's services run. */
    protected void install(String id, String name, Bitmap icon) throws Exception {
        WidgetRuntime.install(wgt(id, name, icon));
        pump();
    }

    /** The home screen adds app widgets of the app's provider. */
    protected int[] addAppWidgets(int count) {
        // The shadow creates count app widgets of the provider showing the initial layout; pump
        // then runs whatever services they start.
        int[] ids = shadowOf(home).createWidgets(OperaAppWidgetProvider.class,
                R.layout.appwidget_initial, count);
        pump();
        return ids;
    }

    /** Stores a binding and tells UpdateService, as a choice in ConfigurationActivity does. */
    protected void bind(int appWidgetId, String widgetId) {
        // The binding row is written before UpdateService hears of the change, so the row is
        // already there when the service runs.
        AppWidgetDBWrapper db = new AppWidgetDBWrapper(app);
        db.add(new AppWidgetInfo(appWidgetId, widgetId));
        db.close();
        app.startService(new Intent(app, UpdateService.class)
                .setAction(app.getString(R.string.action_app_widget_configuration_changed_msg))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        pump();
    }

    protected List<AppWidgetInfo> bindings(String widgetId) {
        AppWidgetDBWrapper db = new AppWidgetDBWrapper(app);
        List<AppWidgetInfo> rows = db.findBy(AppWidgetInfo.Attr.WIDGET_ID, widgetId);
        db.close();
        return rows;
    }

    /** The home screen's update broadcast to the provider. */
    protected void updateAppWidgets(int... ids) {
        // The broadcast reaches the provider when the main looper idles, which pump does before
        // running the services the provider starts.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        pump();
    }

    protected View appWidgetView(int appWidgetId) {
        return shadowOf(home).getViewFor(appWidgetId);
    }

    /** The bitmap an app widget shows, or null when it shows no bitmap. */
    protected Bitmap shown(int appWidgetId) {
        // The view must contain appwidget_image; the error layout has none, so shown must not be
        // called on an app widget that is in error.
        ImageView image = appWidgetView(appWidgetId).findViewById(R.id.appwidget_image);
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** True when the bitmap shows an icon made by icon(..., color), at any scale. */
    protected static boolean isIcon(Bitmap b, int color) {
        // Only the two corners are read: icon() leaves the top-left white and the bottom-right in
        // the colour.
        return b.getPixel(0, 0) == Color.WHITE
                && b.getPixel(b.getWidth() - 1, b.getHeight() - 1) == color;
    }

    /**
     * freshProcess clears WidgetContainer's stored instance before each test.
     */
    protected WidgetData widget(String persistentId) {
        return WidgetContainer.getInstance(app).getWidget(persistentId);
    }
}
