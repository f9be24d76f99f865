/*
 * Maps ten of the application types to the stock apps declared in the base class; types such as
 * CALENDAR, FILE_MANAGER and TEXT_EDITOR get no entry. Each put goes through the filtering map
 * from getAvailApps, so apps missing from the device are skipped.
 */
package com.opera.app.applications;

import com.opera.app.applications.Applications.ApplicationType;

import java.util.Map;

public class PlatfromApplicationsGeneric extends PlatfromApplications {
    @Override
    protected void getAvailPlatformApps(Map<ApplicationType, App> available_apps) {
        available_apps.put(ApplicationType.ALARM, alarm);
        available_apps.put(ApplicationType.BROWSER, browser);
        available_apps.put(ApplicationType.CALCULATOR, calculator);
        available_apps.put(ApplicationType.CAMERA, camera);
        available_apps.put(ApplicationType.CONTACTS, contacts);
        available_apps.put(ApplicationType.MAIL, mail);
        available_apps.put(ApplicationType.MEDIA_PLAYER, media_player);
        available_apps.put(ApplicationType.MESSAGING, messaging);
        available_apps.put(ApplicationType.IMAGE_VIEWER, image_viewer);
        available_apps.put(ApplicationType.SETTINGS, settings);
    }
}
