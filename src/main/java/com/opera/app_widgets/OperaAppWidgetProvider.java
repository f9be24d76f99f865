/*
 * Turns app widget lifecycle broadcasts into startService calls to UpdateService. Deleted ids are
 * queued with the static UpdateService.deleteAppWidgetView before the service is started. The
 * service's null-action update then drains the queue. Enabled and disabled events carry actions
 * taken from string resources, which the service's onStartCommand compares against. onReceive
 * handles the single-id delete broadcast itself and passes every other broadcast to the
 * superclass.
 */
package com.opera.app_widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.opera.R;

public class OperaAppWidgetProvider extends AppWidgetProvider {
    private final static String TAG = "OPERA OperaAppWidgetProvider";
    
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // With no action set, the service runs its update path.
        context.startService(new Intent(context, UpdateService.class));
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Ids are queued before the service starts, so its update pass finds them.
        for (int id : appWidgetIds) {
            UpdateService.deleteAppWidgetView(id);
        }
        Intent intent = new Intent(context, UpdateService.class);
        intent.setPackage(context.getApplicationInfo().packageName);
        // The intent carries no action, so the service treats it as an update and drains the
        // deletion queue.
        context.startService(intent);
    }
    
    @Override
    public void onEnabled(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(getStringById(context, R.string.action_app_widget_enabled_msg));
        intent.setPackage(context.getApplicationInfo().packageName);
        context.startService(intent);
    }

    @Override
    public void onDisabled(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(getStringById(context, R.string.action_app_widget_disabled_msg));
        intent.setPackage(context.getApplicationInfo().packageName);
        context.startService(intent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The delete broadcast is read here for one EXTRA_APPWIDGET_ID and is not passed to super.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing id arrives as INVALID_APPWIDGET_ID and is ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            // Other actions reach the framework's dispatch to onUpdate, onEnabled, onDisabled and
            // related callbacks.
            super.onReceive(context, intent);
        }
    }

    private String getStringById(Context context, int id) {
        return context.getResources().getString(id);
    }
}
