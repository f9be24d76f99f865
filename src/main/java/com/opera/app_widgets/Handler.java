/*
 * Keeps home-screen app widgets in step with the widgets run by the widget manager. Callbacks from
 * OperaWidgetManager update WidgetData entries held by the WidgetContainer singleton, then redraw
 * the RemoteViews of the app-widget ids bound to each widget. It also tracks one pending request
 * to open a widget in the manager. setPersistentIdToOpenWidget records the request and openWidget
 * asks the manager to show the widget. The request clears once that widget reports the APPLICATION
 * state, or on disconnect or clearFlags.
 */
package com.opera.app_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.opera.OperaWidgetManager;
import com.opera.R;
import com.opera.database.AppWidgetDBWrapper;

public class Handler {

  private static final String TAG = "OperaAppWidgetHandler";

  private String mPackageName;
  private Context mContext;
  private AppWidgetManager mAppWidgetManager;
  private IconHelper mIconHelper;

  // variables for managing transition opening widgets in WM
  private boolean mIsWaitingForWM = false;
  private String mWidgetPersistentId;

  /**
   * Shared by all instances; built from the first package name passed in and reused afterwards.
   */
  private static RemoteViews sErrorWidgetLayout = null;

  /**
   * With a null context every field stays null, and updateWidgetView then returns early.
   */
  public Handler(Context context) {
    if (context != null) {
      mContext = context;
      mPackageName = mContext.getPackageName();
      mAppWidgetManager = AppWidgetManager.getInstance(context);
      mIconHelper = new IconHelper(mContext);
    }
  }

  private void setPendingIntent(WidgetData widget) {
    Intent intent = new Intent(mContext, UpdateService.class);
    // The persistent id is appended to the action so each widget gets a distinct PendingIntent.
    // With request code 0 and no flags, intents that differ only in extras would otherwise share
    // one.
    intent.setAction(mContext.getString(R.string.action_app_widget_click_msg) + "." +
                     widget.getPersistentId());
    intent.putExtra("EXTRA_WIDGET_PERSISTENT_ID", widget.getPersistentId());
    intent.setPackage(mContext.getApplicationInfo().packageName);
    widget.setPendingIntent(PendingIntent.getService(mContext, 0, intent, 0));
  }

  private void updateWidgetView(WidgetData widget) {
    // There is nothing to draw without at least one bound app-widget id.
    if (widget == null ||
        mPackageName == null ||
        mAppWidgetManager == null ||
        widget.getAppWidgetsList() == null ||
        widget.getAppWidgetsList().length == 0) {
      return;
    }

    // Built once per widget and cached on it.
    if (widget.getPendingIntent() == null) {
      setPendingIntent(widget);
    }

    RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout);

    views.setOnClickPendingIntent(R.id.appwidget_image, widget.getPendingIntent());
    // Icon priority: dynamic, then static, then default, then the bundled resource.
    if (widget.getDynamicIcon() != null) {
      views.setImageViewBitmap(R.id.appwidget_image, widget.getDynamicIcon());
    } else if (widget.getStaticIcon() != null) {
      views.setImageViewBitmap(R.id.appwidget_image, widget.getStaticIcon());
    } else if (widget.getDefaultIcon() != null) {
      views.setImageViewBitmap(R.id.appwidget_image, widget.getDefaultIcon());
    } else {
      views.setImageViewResource(R.id.appwidget_image, R.drawable.appwidget_icon);
    }

    // One RemoteViews is pushed to every app-widget id showing this widget.
    mAppWidgetManager.updateAppWidget(widget.getAppWidgetsList(), views);
  }

  public void updateAllWidgets() {
    for (WidgetData widget : WidgetContainer.getInstance(mContext).getWidgets()) {
      updateWidgetView(widget);
    }
  }

  public void updateWidget(String persistentId) {
    WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(persistentId);
    if (widget != null) {
      updateWidgetView(widget);
    }
  }

  private static RemoteViews getErrorView(String packageName) {
    if (sErrorWidgetLayout == null) {
      sErrorWidgetLayout = new RemoteViews(packageName, R.layout.appwidget_error);
    }

    return sErrorWidgetLayout;
  }

  public static void updateViewForDeletedWidgets(Context context, int[] appWidgetsList) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    appWidgetManager.updateAppWidget(appWidgetsList, getErrorView(context.getPackageName()));
  }

  /**
   * Matches the manager-side icon visibility to home-screen use. A hidden widget bound to at least
   * one app widget is shown, and a visible widget bound to none is hidden. Widgets with an id of
   * zero or less are skipped.
   */
  private void checkIfWidgetIconShouldBeVisible(OperaWidgetManager operaWM, WidgetData widget) {
    if (operaWM == null || widget == null) {
      return;
    }
    if (widget.getWidgetId() <= 0) {
      return;
    }

    if (!widget.isVisible() && widget.getAppWidgetsList() != null &&
        widget.getAppWidgetsList().length != 0) {
      operaWM.setWidgetIconVisible(widget.getWidgetId(), true);
    } else if (widget.isVisible() &&
               (widget.getAppWidgetsList() == null || widget.getAppWidgetsList().length == 0)) {
      operaWM.setWidgetIconVisible(widget.getWidgetId(), false);
    }
  }

  public void updateIcon(
      OperaWidgetManager operaWM,
      int widgetId,
      int event,
      int width,
      int height) {
    WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(widgetId);
    if (widget != null) {
      // A new bitmap of the requested size for the manager to paint into; if painting fails,
      // neither the icons nor the view change.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      if (operaWM.paintIconToBitmap(widget.getWidgetId(), bitmap)) {
        // Static icon data stores a menu-sized static icon and drops the dynamic one; icon data
        // does the reverse. Other events change neither icon, but the view is still redrawn.
        switch (event) {
        case OperaWidgetManager.EVT_STATIC_ICON_DATA:
          widget.setStaticIcon(mIconHelper.scaleToMenuIcon(bitmap));
          widget.setDynamicIcon(null);
          break;
        case OperaWidgetManager.EVT_ICON_DATA:
          widget.setStaticIcon(null);
          widget.setDynamicIcon(mIconHelper.scaleDownIconIfNeeded(bitmap));
          break;
        }
        updateWidgetView(widget);
      }
    }
  }

  /**
   * Records the id mapping and asks the manager for the widget's status and icon. It then retries
   * any pending open request, now that the persistent id can be found.
   */
  public void updatePersistentId(OperaWidgetManager operaWM, int widgetId, String persistentId) {
    WidgetContainer.getInstance(mContext).updateWidgetMap(widgetId, persistentId);
    if (operaWM != null) {
      operaWM.requestWidgetStatus(widgetId);
      operaWM.requestIconData(widgetId);
    }
    openWidget(operaWM);
  }

  public void updateVisibilityFailed(OperaWidgetManager operaWM, int widgetId, int error) {
    WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(widgetId);
    if (widget != null) {
      // A zero error leaves the widget untouched.
      if (error != 0) {
        checkIfWidgetIconShouldBeVisible(operaWM, widget);
      }
    }
  }

  public void updateWidgetStatus(
      OperaWidgetManager operaWM,
      int widgetId,
      OperaWidgetManager.State state,
      boolean isRunning,
      boolean isVisible) {
    WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(widgetId);
    if (widget != null) {
      widget.setVisible(isVisible);
      widget.setRunning(isRunning);
      widget.setState(state);

      // Reaching APPLICATION state completes the pending open request for this widget and lets
      // another be issued.
      if (widget.getPersistentId().equals(mWidgetPersistentId) &&
          widget.getState() == OperaWidgetManager.State.APPLICATION) {
        mIsWaitingForWM = false;
        mWidgetPersistentId = null;
      }

      // A docked, hidden widget gets its icon visibility rechecked. Otherwise a widget that is not
      // running drops its dynamic icon and is redrawn with its static or default one.
      if (state == OperaWidgetManager.State.DOCKED && !isVisible) {
        checkIfWidgetIconShouldBeVisible(operaWM, widget);
      } else if (isRunning != true) {
        widget.setDynamicIcon(null);
        updateWidgetView(widget);
      }
    }
  }

  public void updateWidgetsList(OperaWidgetManager operaWM, int[] widgetIds) {
    if (operaWM != null && widgetIds != null) {
      // Reloads the container, then asks the manager to find each id; the results are not awaited
      // here.
      WidgetContainer.getInstance(mContext).reloadWidgetsList(mContext);
      for (int widgetId : widgetIds) {
        operaWM.requestFindWidget(widgetId);
      }
    }
  }

  public void setPersistentIdToOpenWidget(String persistentId) {
    // Resetting the waiting flag lets the next openWidget call issue a show request for the new
    // id.
    mIsWaitingForWM = false;
    mWidgetPersistentId = persistentId;
  }

  public String getPersistentIdToOpenWidget() {
    return mWidgetPersistentId;
  }

  public void openWidget(OperaWidgetManager operaWM) {
    // Only one show request is outstanding at a time. mIsWaitingForWM stays true until
    // updateWidgetStatus sees APPLICATION state or the flags are cleared.
    if (operaWM != null && mWidgetPersistentId != null && !mIsWaitingForWM) {
      WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(mWidgetPersistentId);

      if (widget != null && widget.getWidgetId() > 0) {
        // The widget is already open, so the request is dropped instead of being shown again.
        if (widget.getState() == OperaWidgetManager.State.APPLICATION) {
          mIsWaitingForWM = false;
          mWidgetPersistentId = null;
        } else {
          operaWM.showWidgetInWidgetManager(widget.getWidgetId());
          mIsWaitingForWM = true;
        }
      }
    }
  }

  public void disconnect() {
    // Drops cached icons; the app-widget views themselves are not redrawn here.
    clearWidgetsIcons();
    mIsWaitingForWM = false;
    mWidgetPersistentId = null;
  }

  public void clearWidgetsIcons() {
    for (WidgetData widget : WidgetContainer.getInstance(mContext).getWidgets()) {
      widget.setDynamicIcon(null);
      widget.setStaticIcon(null);
    }
  }

  public void refreshAppWidgetsList(
      OperaWidgetManager operaWM,
      AppWidgetDBWrapper appWidgetDB,
      String persistentId) {
    WidgetData widget = WidgetContainer.getInstance(mContext).getWidget(persistentId);
    if (widget != null) {
      // Re-reads from the database which app-widget ids show this widget, then adjusts the
      // manager-side icon visibility to match.
      widget.setAppWidgetsList(WidgetDBHelper.getAppWidgetsIDs(appWidgetDB, widget.getPersistentId()));
      checkIfWidgetIconShouldBeVisible(operaWM, widget);
    }
  }

  public void clearFlags() {
    mIsWaitingForWM = false;
    mWidgetPersistentId = null;
  }
}
