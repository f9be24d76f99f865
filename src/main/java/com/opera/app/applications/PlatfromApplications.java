/*
 * Chooses a platform-specific provider by class name, creates it reflectively and has it fill a
 * map from application types to launchable App entries. The fields hold App objects for stock
 * package names, and the subclass decides which types map to which of them. The map filters on
 * insertion, so only packages with a resolvable launch activity end up in it.
 */
package com.opera.app.applications;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.opera.app.applications.Applications.ApplicationType;

import java.util.HashMap;
import java.util.Map;

public abstract class PlatfromApplications {
    protected App alarm = new App("com.android.alarmclock", null);

    protected App browser = new App("com.android.browser", null) {
        @Override
        protected Intent setAppArgument(Intent intent) {
            // A missing, blank or whitespace-only param keeps the package's own launch intent.
            // Otherwise the param is parsed as a URI and opened with ACTION_VIEW by whatever
            // handler resolves it, not necessarily this package.
            if (mParam == null || mParam.trim().length() == 0) {
                return intent;
            }

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mParam));
            return intent;
        }
    };

    protected App calculator = new App("com.android.calculator2", null);
    protected App camera = new App("com.android.camera", null);
    protected App contacts = new App("com.android.contacts", null);
    protected App mail = new App("com.android.email", null);
    protected App media_player = new App("com.android.music", null);
    protected App messaging = new App("com.android.mms", null);
    protected App image_viewer = new App("com.android.gallery", null);
    protected App settings = new App("com.android.settings", null);

    protected abstract void getAvailPlatformApps(Map<ApplicationType, App> available_apps);

    public static Map<ApplicationType, App> getApps() {
        String className = null;

        // Below ECLAIR the name matches no class, so forName throws and getApps returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            className = "com.opera.app.applications.PlatfromApplicationsGeneric";
        } else {
            className = "no implementation class for given SDK";
        }

        PlatfromApplications provider;
        try {
            Class<? extends PlatfromApplications> factoryClass =
                    Class.forName(className).asSubclass(PlatfromApplications.class);
            // newInstance needs a public no-argument constructor; any reflective failure is caught
            // and yields null.
            provider = factoryClass.newInstance();
        } catch (Exception e) {
            return null;
        }
        return provider.getAvailApps();
    }

    protected Map<ApplicationType, App> getAvailApps() {
        // An anonymous HashMap subclass checks availability at put time. An unavailable app is
        // dropped, and put returns null just as it would for a new key.
        Map<ApplicationType, App> available_apps = new HashMap<ApplicationType, App>() {
            // Make sure that given application is available on current device
            @Override
            public App put(ApplicationType key, App value) {
                return value.isAppAvailable() ? super.put(key, value) : null;
            }
        };

        getAvailPlatformApps(available_apps);
        return available_apps;
    }
}
