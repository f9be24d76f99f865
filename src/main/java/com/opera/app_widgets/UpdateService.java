/*
 * A started service that owns the widget manager connection, the Handler and the app-widget DB.
 * onStartCommand maps each intent action to a handler; a null action means a full update. connect
 * makes a manager only when the DB has bound app widgets, none exists yet and Bream.getActivity()
 * is non-null. disconnect tells the Handler, then closes the manager. The static deletion queue is
 * filled by the provider and drained in deleteAppWidgetView. That method drops rows, refreshes
 * lists and disconnects once no bound widget is left. Receiver relays broadcasts as service
 * intents.
 */
package com.opera.app_widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.Bream;
import com.opera.Log;
import com.opera.Opera;
import com.opera.OperaWidgetManager;
import com.opera.R;
import com.opera.database.AppWidgetDBWrapper;
import com.opera.database.AppWidgetInfo;
import com.opera.widgets.Installer.WidgetActionParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateService extends Service {
    private final static String TAG = "OperaAppWidgetUpdateService";
    
    private Handler mHandler;
    private OperaWidgetManager mWidgetManager;
    private AppWidgetDBWrapper mAppWidgetsDB;

    /**
     * Shared by the provider and service instances; every access synchronizes on the collection
     * itself.
     */
    private static Collection<Integer> sDeletedAppWidgetsView = new ArrayList<Integer>(); 

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(this);
        mAppWidgetsDB = new AppWidgetDBWrapper(this);
    }
    
    @Override 
    public void onStart(Intent intent, int startId) {
        // Older platforms call onStart, which is routed into the same dispatch with flags 0.
        onStartCommand(intent, 0, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.d(TAG, String.format("onStartCommand: %s", action));
        if(action == null){
            onUpdate();
        } else if(getString(R.string.action_app_widget_enabled_msg).equals(action)) {
            onEnabled();
        } else if(getString(R.string.action_app_widget_disabled_msg).equals(action)) {
            onDisabled();
        } else if(getString(R.string.action_app_widget_configuration_changed_msg).equals(action)) {
            onWidgetConfigurationChanged(intent);
        } else if(action.startsWith(getString(R.string.action_app_widget_click_msg))) {
            onWidgetClick(intent);
        } else if(getString(R.string.action_ui_initialized).equals(action)) {
            onUIInitialized();
        } else if(getString(R.string.action_opera_exit).equals(action)) {
            onOperaExit();
        } else if(getString(R.string.action_widget_db_insert).equals(action)) {
            onWidgetDBInsert();
        } else if(getString(R.string.action_widget_db_delete).equals(action)) {
            onWidgetDBDelete(intent);
        } else if(getString(R.string.action_widget_db_update).equals(action)) {
            onWidgetDBUpdate(intent);
        } else if(getString(R.string.action_opera_maximize).equals(action)) {
            onWidgetManagerMaximize();
        } else if(getString(R.string.action_app_widget_clear_flags).equals(action)) {
            mHandler.clearFlags();
        }
        // Asks the system to restart the service after it is killed.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        // onUpdate's steps without its connect: a manager connected here would never be closed.
        deleteAppWidgetView();
        mHandler.updateAllWidgets();
        // The DB is closed last because deleteAppWidgetView still reads it.
        mAppWidgetsDB.close();
    }
    
    private void onEnabled() {
        // The container is reloaded before connecting, so it holds the current DB rows when
        // manager events arrive.
        WidgetContainer.getInstance(this).reloadWidgetsList(this);
        if (Bream.getActivity() != null) {
            connect();
        }
    }
    
    private void onDisabled() {
        // Disconnects first, then onUpdate reconnects only if bound widgets remain and the
        // activity exists.
        disconnect();
        onUpdate();
    }
    
    private void connect() {
        List<AppWidgetInfo> widgetsBinded = mAppWidgetsDB.getAll(
            AppWidgetInfo.Attr.APP_WIDGET_ID);
        // Any one failed condition makes this a no-op, so repeated calls while connected create
        // nothing.
        if (!widgetsBinded.isEmpty() && mWidgetManager == null 
             && Bream.getActivity() != null) {
            
            mWidgetManager = new OperaWidgetManager();
            // The listener is added before connect(), so manager events are routed to the Handler.
            mWidgetManager.addListener(new Listener(mHandler));
            mWidgetManager.connect();
        }
    }
    
    private void disconnect() {
        if (mWidgetManager != null) {
            // The Handler is told before the manager is closed.
            mHandler.disconnect();
            mWidgetManager.close();
            // Clearing the field lets a later connect() build a new manager.
            mWidgetManager = null;
        }
    }
    
    private void onUpdate() {
        if (mWidgetManager == null) {
            connect();
        }
        
        deleteAppWidgetView();
        mHandler.updateAllWidgets();
    }
    
    private void onWidgetManagerMaximize() {
    }

    private String getWidgetPersistentId(int appWidgetId) {
        List<AppWidgetInfo> widgets = mAppWidgetsDB.findBy(
            AppWidgetInfo.Attr.APP_WIDGET_ID, appWidgetId);
        // Only the first matching row is used; with no match the result is null.
        return (widgets.isEmpty() ? null : widgets.get(0).getWidgetId());
    }
    
    private void onWidgetConfigurationChanged(Intent intent) {
        if (mWidgetManager == null) {
            connect();
        }

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        // A missing id is ignored, but an id with no DB row still passes a null persistent id on.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
            String persistentId = getWidgetPersistentId(appWidgetId);
            mHandler.refreshAppWidgetsList(mWidgetManager, mAppWidgetsDB, persistentId);
            mHandler.updateWidget(persistentId);
        }
    }
    
    private void onWidgetClick(Intent intent) {
        // Strips the click prefix and the dot: if the click action resource is P, an action
        // "P.abc" yields "abc".
        String persistentId = intent.getAction()
            .replace(getString(R.string.action_app_widget_click_msg)+ ".", "");
        // A click for the id already pending is dropped.
        if (!persistentId.equals(mHandler.getPersistentIdToOpenWidget())) {
            mHandler.setPersistentIdToOpenWidget(persistentId);
            if (Bream.getActivity() == null) {
                // With no activity, the app is launched in the background; otherwise the widget
                // opens through the current manager.
                runManager();
            } else {
                mHandler.openWidget(mWidgetManager);
            }
        }
    }
    
    private void onUIInitialized() {
        connect();
    }
    
    private void onOperaExit() {
        disconnect();
    }
    
    private void onWidgetDBInsert() {
        if (mWidgetManager == null) {
            // With no manager, the container is rebuilt from the DB; otherwise the new list comes
            // back through the manager's widget-list event.
            WidgetContainer.getInstance(this).reloadWidgetsList(this);
        } else {
            mWidgetManager.requestGetWidgetList();
        }
    }

    private void onWidgetDBDelete(Intent intent) {
        String idForDelete = intent.getStringExtra(WidgetActionParams.WIDGET_ID);
        // Views are updated before the rows go, because getAppWidgetsIDs reads those rows.
        Handler.updateViewForDeletedWidgets(this, 
            WidgetDBHelper.getAppWidgetsIDs(mAppWidgetsDB, idForDelete));
        mAppWidgetsDB.removeBy(AppWidgetInfo.Attr.WIDGET_ID, idForDelete);
        if (mWidgetManager == null) {
            WidgetContainer.getInstance(this).reloadWidgetsList(this);
        } else {
            mWidgetManager.requestGetWidgetList();
        }
    }

    private void onWidgetDBUpdate(Intent intent) {
        String widget_id = intent.getStringExtra(WidgetActionParams.WIDGET_ID);
        String new_id = intent.getStringExtra(WidgetActionParams.WIDGET_NEW_ID);
        // The rows are renamed only when a new id is given and it differs from the old one.
        if (new_id != null && !new_id.equals(widget_id)) {
            mAppWidgetsDB.updateAttrBy(AppWidgetInfo.Attr.WIDGET_ID, new_id, 
                AppWidgetInfo.Attr.WIDGET_ID, widget_id);
        }
        if (mWidgetManager != null) {
            mWidgetManager.requestGetWidgetList();
        } else {
            WidgetContainer.getInstance(this).reloadWidgetsList(this);
        }
    }

    private void runManager() {
        // Rechecked here, so an activity that already exists is not started again.
        if (Bream.getActivity() == null) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(getPackageName(), Opera.class.getName());
            intent.putExtra(getString(R.string.action_background_startup), true);
            startActivity(intent);
        }
    }

    private void deleteAppWidgetView() {
        ArrayList<Integer> deletedIds = null;
        synchronized (sDeletedAppWidgetsView) {
            // Copies and clears under the lock, so the provider can queue more ids while the loop
            // runs without holding it.
            deletedIds = new ArrayList<Integer>(sDeletedAppWidgetsView);
            sDeletedAppWidgetsView.clear();
        }
        for (Integer id : deletedIds) {
            // The persistent id must be read before its row is removed.
            String persistentId = getWidgetPersistentId(id); 
            mAppWidgetsDB.removeBy(AppWidgetInfo.Attr.APP_WIDGET_ID, id);
            mHandler.refreshAppWidgetsList(mWidgetManager, mAppWidgetsDB, persistentId);
        }
        List<AppWidgetInfo> widgetsBinded = mAppWidgetsDB.getAll(
            AppWidgetInfo.Attr.APP_WIDGET_ID);
        // The last bound app widget is gone, so the manager connection is released.
        if (mWidgetManager != null && widgetsBinded.isEmpty()) {
            disconnect();
        }
    }

    public static void deleteAppWidgetView(int id) {
        synchronized (sDeletedAppWidgetsView) {
            sDeletedAppWidgetsView.add(id);
        }
    }
    
    public static class Receiver extends BroadcastReceiver { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            // Builds a fresh intent with the same action; only the two widget id extras are
            // copied.
            Intent startServiceIntent = new Intent(intent.getAction());
            startServiceIntent.setClass(context, UpdateService.class);
            startServiceIntent.putExtra(WidgetActionParams.WIDGET_ID, 
                intent.getStringExtra(WidgetActionParams.WIDGET_ID));
            startServiceIntent.putExtra(WidgetActionParams.WIDGET_NEW_ID, 
                intent.getStringExtra(WidgetActionParams.WIDGET_NEW_ID));
            startServiceIntent.setPackage(context.getApplicationInfo().packageName);
            context.startService(startServiceIntent);
        }
    }
}
