/*
 * Wraps one installable application by package name so it can be checked for presence and launched
 * from a given context. getAppIntent resolves the package's launch intent, and both isAppAvailable
 * and execute depend on it. Subclasses can override setAppArgument to replace or extend that
 * intent using the param set beforehand.
 */
package com.opera.app.applications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

class App {
    protected String mPackageName;
    protected String mClassName;
    protected String mParam;

    public App(String package_name, String class_name) {
        mPackageName = package_name;
        mClassName = class_name;
    }

    public void setParam(String param) {
        mParam = param;
    }

    public boolean isAppAvailable() {
        return getAppIntent(Applications.getContext()) != null;
    }

    public boolean execute(Context context) {
        if (mPackageName == null) {
            return false;
        }

        // Null when the package has no launch intent or nothing resolves it as a default activity;
        // execute then returns false without starting anything.
        Intent intent = getAppIntent(context);
        if (intent == null) {
            return false;
        }

        intent = setAppArgument(intent);
        // NEW_TASK lets the activity start from a non-activity context such as the launcher
        // service's application context; setFlags replaces any flags the launch intent carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            return false;
        }

        return true;
    }

    protected Intent getAppIntent(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(mPackageName);
        if ((intent == null) ||
            (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)) {
            intent = null;
        }

        return intent;
    }

    protected Intent setAppArgument(Intent intent) {
        return intent;
    }
}
