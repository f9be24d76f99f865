/*
 * Keeps home-screen app widgets supplied by one update service. The provider records each new app
 * widget id in a shared id-to-view map, queues it for setup and starts UpdateService, while
 * deletions are only queued. Each service start runs updateWidgets. When the OperaWidgetManager is
 * not connected, that pass only connects. Once it is connected, a pass drains the add queue (init)
 * before the delete queue (close) and then asks every view in the map to update. Both queues are
 * guarded by one lock, the add list, and only the service removes views from the map.
 */
package com.opera;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

// Receives widget-related events and sends them to
// the update service.

public class OperaAppWidget extends AppWidgetProvider {
    // Handles additions and updates.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // Ids already in the map are skipped, so repeated update broadcasts create no second
            // view and no duplicate queue entry.
            if (!UpdateService.g_widgets.containsKey(appWidgetIds[i])) {
                        OperaAppWidgetView wid = new OperaAppWidgetView(appWidgetIds[i],
                                        context.getPackageName(),
                                        R.layout.appwidget_initial,
                                        appWidgetManager);
                UpdateService.g_widgets.put(appWidgetIds[i], wid);
                // The view goes into the map before its id is queued, so the service's lookup of a
                // queued id finds it.
                synchronized(UpdateService.g_added_widgets) {
                    UpdateService.g_added_widgets.add(appWidgetIds[i]);
                }
            }
        }
        Intent updateIntent = new Intent(context, UpdateService.class);
        context.startService(updateIntent);
    }

    // Handle deletion of the widgets.
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // The delete list is guarded by the add list's lock, the same lock updateWidgets holds
            // while draining both lists.
            synchronized (UpdateService.g_added_widgets) {
                UpdateService.g_deleted_widgets.add(appWidgetIds[i]);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Deletion broadcasts are handled here for the single id in the extra. A missing extra
        // yields INVALID_APPWIDGET_ID and is ignored. Every other action goes to the provider's
        // normal dispatch, which calls onUpdate and onDeleted.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }
        else
        {
            super.onReceive(context, intent);
        }
    }

    // Service that draws into the widgets.
    public static class UpdateService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        static final boolean g_use_thread = false; // Production.
        static int m_counter = 0;

        /**
         * Shared between the provider and the service. The map holds one view per app widget id,
         * and the two lists hold pending ids, both accessed under the lock of g_added_widgets.
         */
        public static Map<Integer, OperaAppWidgetView> g_widgets = 
            Collections.synchronizedMap(new HashMap<Integer, OperaAppWidgetView>());
        public static LinkedList<Integer> g_added_widgets = new LinkedList<Integer>();
        public static LinkedList<Integer> g_deleted_widgets = new LinkedList<Integer>();

        Thread m_update_thread = null;
        /**
         * Set by onDestroy to end the loop in updateWidgetsThread.
         */
        boolean m_stop_threads = false;
        OperaWidgetManager m_widget_manager = null;

        @Override
        public void onCreate() {
            m_stop_threads = false;
            if (m_widget_manager == null) {
                m_widget_manager = new OperaWidgetManager();
            }
        }

        @Override
        public void onDestroy() {
            m_stop_threads = true;
            // Join is retried until it returns, so an interrupt during destruction does not let
            // the manager be closed while the thread still runs.
            while (m_update_thread != null) {
                try {
                    m_update_thread.join();
                    m_update_thread = null;
                } catch (InterruptedException e) {
                    //didn't join, try again.
                }
            }
            m_update_thread = null;
            m_widget_manager.close();
            m_widget_manager = null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // Each start request, including the one sent by every onUpdate, runs one update pass
            // on the calling thread.
            updateWidgets();
        }

        // Thread body:
        public void updateWidgetsThread(Intent intent) {
            while (! m_stop_threads) {
                updateWidgets();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Woken up early; just go on.
                }
            }
        }

        // Connects to the widget manager, or else applies pending
        // additions and deletions and updates all widgets.
        public void updateWidgets() {
            // A pass that finds the manager disconnected only connects. Queued ids wait for the
            // next start.
            if (! m_widget_manager.isConnected()) {
                m_widget_manager.connect();
            } else {
                synchronized(g_added_widgets) {
                    // Additions are drained before deletions, so an id added and deleted between
                    // passes is initialised and then closed. This keeps close's listener removal
                    // after init's registration.
                    while(! g_added_widgets.isEmpty()){
                        int add_appid = g_added_widgets.remove(0);
                        OperaAppWidgetView wid = g_widgets.get(add_appid);
                        wid.init(m_widget_manager);
                    }

                    while(! g_deleted_widgets.isEmpty()){
                        int del_appid = g_deleted_widgets.remove(0);
                        OperaAppWidgetView wid = g_widgets.get(del_appid);
                        g_widgets.remove(del_appid);
                        // An id this process never saw (e.g. after a restart) has no view.
                        if (wid != null)
                            wid.close();
                    }
                }

                // The value iterator is used without the map's lock. If onUpdate adds a view
                // meanwhile, the exception ends the pass and the remaining views update on the
                // next one.
                try{
                    for (Iterator<OperaAppWidgetView> iw =
                            g_widgets.values().iterator();
                            iw.hasNext(); ){
                        OperaAppWidgetView wid = iw.next();
                        wid.update();
                    }
                } catch(ConcurrentModificationException e){
                    // nevermind.
                }
            }
        }

        public OperaWidgetManager widgetManager(){
            return m_widget_manager;
        }


        /**
         * Views not yet initialised have no manager, so claimWidget does nothing for them.
         */
        public static void claimWidgetOwnership(){
            Iterator<OperaAppWidgetView> iwidgets = g_widgets.values().iterator();
            while(iwidgets.hasNext()){
                OperaAppWidgetView wid = iwidgets.next();
                wid.claimWidget();
            }
        }

        public int spendTime(int value, int iterations){
            return iterations <= 0 ? value :
                spendTime(value*value / iterations, iterations - 1) +
                spendTime(value*iterations, iterations-1) - spendTime(value*value, iterations - 1 );
        }
    }
}
