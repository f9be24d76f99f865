/*
 * Lets the user choose which widget from the widget container a newly placed home-screen app
 * widget should show. onCreate reads the app-widget id, builds a list adapter of known widgets and
 * shows a dialog whose content depends on EULA agreement and list size. Picking an item stores the
 * id pairing in the database, reports success to the host, notifies UpdateService and finishes.
 * Cancelling just finishes, leaving the cancelled result set at the start.
 */
package com.opera.app_widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.opera.R;
import com.opera.database.AppWidgetDBWrapper;
import com.opera.database.AppWidgetInfo;
import com.opera.pi.ApplicationHelper;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationActivity
        extends Activity
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
  private static final String TAG = "OPERA ConfigurationActivity";

  private AppWidgetDBWrapper mAppWidgetDB;
  private BaseAdapter mAdapter;
  private Dialog mDialog;
  private int mAppWidgetId;
  private boolean mIsEulaAgreed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set first so that backing out or finishing early reports cancellation, which makes the host
    // drop the placed widget.
    setResult(RESULT_CANCELED);
    Intent intent = getIntent();
    mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                      AppWidgetManager.INVALID_APPWIDGET_ID);
    // Without an id there is nothing to configure; the database, adapter and dialog stay null.
    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    mAppWidgetDB = new AppWidgetDBWrapper(this);
    mAdapter = new WidgetListAdapter(this);
    mIsEulaAgreed = ApplicationHelper.getBooleanPref(this,
                                                     ApplicationHelper.ApplicationPrefs.EULA_AGREE);
    mDialog = onCreateDialog();
    mDialog.show();
  }

  @Override
  public void onDestroy() {
    // Cancelling also fires onCancel, which calls finish(). That is harmless while the activity is
    // already being destroyed. Both stay null when onCreate finished early for an invalid id.
    if (mDialog != null) {
      mDialog.cancel();
    }
    super.onDestroy();
    if (mAppWidgetDB != null) {
      mAppWidgetDB.close();
    }
  }

  /**
   * There are three cases. Without EULA agreement the dialog shows only a waiting message. A
   * non-empty list becomes a single-choice list with the first item preselected. An empty list
   * shows a no-widgets message. Only the list case wires up onClick.
   */
  protected Dialog onCreateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.appwidget_configuration_dialog_title);
    if (!mIsEulaAgreed) {
      builder.setMessage(R.string.appwidget_configuration_dialog_wait_for_eula_agreed);
    } else if (mAdapter.getCount() > 0) {
      // Tapping an item calls onClick directly; there is no confirm button.
      builder.setSingleChoiceItems(mAdapter, 0, this);
    } else {
      builder.setMessage(R.string.appwidget_configuration_dialog_no_widget_msg);
    }
    builder.setOnCancelListener(this);
    return builder.create();
  }

  private void saveWidgetConfiguration(String id) {
    // Pairs the host's numeric app-widget id with the chosen widget's persistent id string.
    AppWidgetInfo info = new AppWidgetInfo(mAppWidgetId, id);
    mAppWidgetDB.add(info);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // which is the list position, matching the adapter's item order.
    WidgetListAdapter.ListItem item = (WidgetListAdapter.ListItem)mAdapter.getItem(which);
    saveWidgetConfiguration(item.id);

    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    // The result carries the same app-widget id so the host accepts the configuration.
    setResult(RESULT_OK, resultValue);

    mDialog.dismiss();

    Intent intent = new Intent(this, UpdateService.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    intent.setAction(getString(R.string.action_app_widget_configuration_changed_msg));
    // Limiting the intent to this package keeps the service lookup within the app.
    intent.setPackage(getApplicationInfo().packageName);
    startService(intent);

    finish();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    finish();
  }

  class WidgetListAdapter extends BaseAdapter {
    private class ListItem {
      public final CharSequence text;
      public final Drawable image;
      public final String id;

      /**
       * Falls back to the bundled widget icon when no icon is given.
       */
      public ListItem(Resources res, CharSequence name, Drawable icon, String persistentId) {
        text = name;
        id = persistentId;
        if (icon != null) {
          image = icon;
        } else {
          image = res.getDrawable(R.drawable.appwidget_icon);
        }
      }
    }

    private final List<ListItem> mItems = new ArrayList<ListItem>();

    private Context mContext;
    /**
     * One template; apply inflates a new row from it whenever getView has no view to recycle.
     */
    private RemoteViews mViews;

    public WidgetListAdapter(ConfigurationActivity activity) {
      mContext = activity;

      mViews = new RemoteViews(mContext.getPackageName(),
                               R.layout.appwidget_configuration_row);

      // Items are copied once here, so later container changes are not reflected until a new
      // adapter is built.
      for (WidgetData widget : WidgetContainer.getInstance(mContext).getWidgets()) {
        mItems.add(new ListItem(mContext.getResources(),
            widget.getName(),
            widget.getDefaultIcon() != null ? new BitmapDrawable(widget.getDefaultIcon()) : null,
            widget.getPersistentId()));
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ListItem item = (ListItem)getItem(position);
      if (convertView == null) {
        convertView = mViews.apply(mContext, parent);
      }
      // The row layout's root is used as a TextView, with the icon drawn to the left of the text.
      TextView textView = (TextView)convertView;
      textView.setTag(item);
      textView.setText(item.text);
      textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
      return convertView;
    }

    @Override
    public int getCount() {
      return mItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions double as ids, so an id is stable only while the list is unchanged.
      return position;
    }
  }
}
