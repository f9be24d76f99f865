/*
 * Holds the in-memory description of one Opera widget: its persistent id, name, icons, the app
 * widget ids bound to it, visibility, running flag, state and a pending intent. Instances can only
 * be created through widgetDataFactory. The factory copies fields from a WidgetInfo row, loads and
 * scales its icon with IconHelper, and asks WidgetDBHelper for the linked app widget ids. The
 * remaining fields keep their defaults until a caller fills them in through the setters.
 */
package com.opera.app_widgets;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.opera.OperaWidgetManager;
import com.opera.database.AppWidgetDBWrapper;
import com.opera.database.WidgetInfo;

public class WidgetData {
    private String mPersistentId;
    private String mWidgetName;
    private Bitmap mWidgetDefaultIcon;
    private Bitmap mStaticIcon = null;
    private Bitmap mDynamicIcon = null;
    private int[] mAppWidgetsList;
    private boolean mIsVisible;
    /**
     * Stays -1 until setWidgetId is called, because the factory does not set it.
     */
    private int mWidgetId = -1;
    private PendingIntent mPendingIntent;
    private boolean mIsRunning;
    private OperaWidgetManager.State mState;

    /**
     * Private, so that widgetDataFactory is the only way to build an instance.
     */
    private WidgetData() {};

    public String getPersistentId() {
        return mPersistentId;
    }

    public void setPersistentId(String persistentId) {
        mPersistentId = persistentId;
    }

    public String getName() {
        return mWidgetName;
    }

    public void setName(String widgetName) {
        mWidgetName = widgetName;
    }

    public Bitmap getDefaultIcon() {
        return mWidgetDefaultIcon;
    }

    public void setDefaultIcon(Bitmap defaultIcon) {
        mWidgetDefaultIcon = defaultIcon;
    }

    public Bitmap getStaticIcon() {
        return mStaticIcon;
    }

    public void setStaticIcon(Bitmap staticIcon) {
        mStaticIcon = staticIcon;
    }

    public Bitmap getDynamicIcon() {
        return mDynamicIcon;
    }

    public void setDynamicIcon(Bitmap dynamicIcon) {
        mDynamicIcon = dynamicIcon;
    }

    public int[] getAppWidgetsList() {
        return mAppWidgetsList;
    }

    public void setAppWidgetsList(int[] appWidgetsList) {
        mAppWidgetsList = appWidgetsList;
    }

    public  boolean isVisible(){
        return mIsVisible;
    }

    public  void setVisible(boolean isVisible){
        mIsVisible = isVisible;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    public OperaWidgetManager.State getState() {
        return mState;
    }

    public void setState(OperaWidgetManager.State state) {
        mState = state;
    }

    /**
     * Returns null if any of the three arguments is null. Otherwise it returns a filled WidgetData
     * whose default icon stays null when the icon path is null or empty.
     */
    public static WidgetData widgetDataFactory(WidgetInfo widgetInfo,AppWidgetDBWrapper appWidgetDBWrapper,IconHelper iconHelper) {
        WidgetData wd = null;

        if (widgetInfo != null && appWidgetDBWrapper != null && iconHelper != null) {
            wd = new WidgetData();

            wd.setPersistentId(widgetInfo.getWidgetId());
            wd.setName(widgetInfo.getWidgetName());
            if (widgetInfo.getWidgetIconPath() != null && widgetInfo.getWidgetIconPath().length() > 0) {
                // Loads the image file at the stored path into a bitmap, then scales it to menu
                // icon size before storing it as the default icon.
                Bitmap bm = new BitmapDrawable(widgetInfo.getWidgetIconPath()).getBitmap();
                wd.setDefaultIcon(iconHelper.scaleToMenuIcon(bm));
            }
            // Looks up the app widget ids using the Opera widget id that was read from the row,
            // the same value stored as the persistent id.
            int[] ids = WidgetDBHelper.getAppWidgetsIDs(appWidgetDBWrapper,widgetInfo.getWidgetId());
            wd.setAppWidgetsList(ids);
        }

        return wd;
    }
}
