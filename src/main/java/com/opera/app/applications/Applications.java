/*
 * Exposes a fixed catalogue of application kinds, each with a stable integer code, and launches
 * the ones present on the device. The map of available apps is built once at class load by
 * PlatfromApplications.getApps. A launch request is checked against that map, then handed to the
 * ApplicationLauncher service in an intent carrying the type code and parameter. The service
 * starts the app and schedules its own stop a minute later, so launches in quick succession reuse
 * the running service.
 */
package com.opera.app.applications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.Bream;
import com.opera.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Applications {
    public static enum ApplicationType {
        ALARM(0),
        BROWSER(1),
        CALCULATOR(2),
        CALENDAR(3),
        CAMERA(4),
        CONTACTS(5),
        FILE_MANAGER(6),
        GAME_MANAGER(7),
        MAIL(8),
        MEDIA_PLAYER(9),
        MESSAGING(10),
        PHONE(11),
        IMAGE_VIEWER(12),
        PROGRAM_MANAGER(13),
        SETTINGS(14),
        TODO_TASKS(15),
        WIDGET_MANAGER(16),
        TEXT_EDITOR(17);

        private final int mType;

        private ApplicationType(int type) {
            mType = type;
        }

        public int toInt() {
            return mType;
        }

        /**
         * Linear scan over the constants; a code with no constant, such as 18 or -1, returns null.
         */
        public static ApplicationType fromInt(int type) {
            for (ApplicationType e : ApplicationType.values()) {
                if (e.mType == type) {
                    return e;
                }
            }

            return null;
        }
    }

    /**
     * Returns the codes of the types in the available-app map, in the map's iteration order. When
     * the map is missing or empty it returns null rather than an empty array.
     */
    public static int[] getAvailableApplications() {
        if (sApps == null) {
            return null;
        }

        final Object[] types = sApps.keySet().toArray();
        if ((types == null) || (types.length <= 0)) {
            return null;
        }

        final int[] result = new int[types.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((ApplicationType) types[i]).toInt();
        }

        return result;
    }

    public static boolean executeApplication(int type, String param) {
        if (sApps == null) {
            return false;
        }

        ApplicationType app_type = ApplicationType.fromInt(type);
        if (app_type == null) {
            return false;
        }

        if (!sApps.containsKey(app_type)) {
            return false;
        }
        // Passes the raw int rather than the enum; the service converts it back with fromInt.
        return ApplicationLauncher.execute(type, param);
    }

    public static void shutdown() {
        ApplicationLauncher.stopLauncher(true);
    }

    /**
     * Null when no provider class could be loaded; getAvailableApplications and executeApplication
     * both check for that.
     */
    protected static Map<ApplicationType, App> sApps = PlatfromApplications.getApps();

    protected static Context getContext() {
        return Bream.getActivity();
    }

    public static class ApplicationLauncher extends Service {
        private static final String ACTION_LAUNCH_APPLICATION = "opera.intent.action.LAUNCH_APPLICATION";

        private static final String APP_TYPE = "APP_TYPE";
        private static final String APP_PARAM = "APP_PARAM";

        private static Timer sTimer = new Timer();
        private static TimerTask sTask;

        public static boolean execute(int type, String param) {
            Intent service = new Intent(getContext(), ApplicationLauncher.class);
            service.putExtra(APP_TYPE, type);
            service.putExtra(APP_PARAM, param);
            service.setAction(ACTION_LAUNCH_APPLICATION);

            // startService returns the component name, or null when no such service is found. True
            // therefore only means the request was delivered, not that the app launched.
            return getContext().startService(service) != null;
        }

        /**
         * Any pending delayed stop is cancelled first, so repeated calls keep at most one
         * scheduled task. now=true stops the service at once; otherwise a stop is scheduled 60 000
         * ms ahead.
         */
        public static synchronized void stopLauncher(boolean now) {
            if (sTask != null) {
                sTask.cancel();
                sTask = null;
            }

            if (now) {
                Intent service = new Intent(getContext(), ApplicationLauncher.class);
                getContext().stopService(service);
            } else {
                // purge removes cancelled tasks, such as the one just cancelled above, from the
                // timer's queue.
                sTimer.purge();
                sTask = new TimerTask() {
                    @Override
                    public void run() {
                        stopLauncher(true);
                    }
                };

                sTimer.schedule(sTask, 60*1000);
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            handleCommand(intent);
        }

        /**
         * Not calling super keeps onStart from also running, so each request is handled once on
         * platforms that call onStartCommand.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            handleCommand(intent);
            // Not sticky: after the process is killed, the service is not recreated with a null
            // intent, so no launch is replayed.
            return START_NOT_STICKY;
        }

        /**
         * Synchronized on the service instance because setParam stores the parameter on the shared
         * App object that execute then reads.
         */
        private synchronized void handleCommand(Intent intent) {
            if (intent.getAction().equals(ACTION_LAUNCH_APPLICATION)) {
                int type = intent.getIntExtra(APP_TYPE, -1);
                String param = intent.getStringExtra(APP_PARAM);
                ApplicationType app_type = ApplicationType.fromInt(type);
                App app = sApps.get(app_type);

                app.setParam(param);
                if (!app.execute(getApplicationContext())) {
                    Log.e("wm-application-launcher",
                          "Failed to launch application: " + app_type.name());
                }
            }

            // Application has started, stop service after a while (used by next application start)
            stopLauncher(false);
        }
    }
}
