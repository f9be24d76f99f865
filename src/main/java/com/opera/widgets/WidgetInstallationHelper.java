/*
 * Asks WidgetsDatabaseService to insert or delete a widget's database row by sending it an
 * explicit intent. The action comes from string resources, and the extras carry the widget fields
 * under the WidgetActionParams keys. Both methods build the intent on the calling thread and pass
 * it to startService. That method posts the actual service start to Bream's handler, so the start
 * happens later, when that handler runs the Runnable.
 */
package com.opera.widgets;

import android.content.Intent;

import com.opera.Bream;
import com.opera.R;
import com.opera.widgets.Installer.WidgetActionParams;

public class WidgetInstallationHelper {

	private static final String TAG = WidgetInstallationHelper.class.getName();

	public static void notifyWidgetInstalled(String wgtId, String wgtName,
			long wgtToken, int iconWidth, int iconHeight, int iconBpp,
			byte[] iconData) {
		final Intent intent = new Intent();
		intent.setAction(
				Bream.getActivity().getResources()
						.getString(R.string.action_widget_db_insert))
				.putExtra(WidgetActionParams.WIDGET_ID, wgtId)
				.putExtra(WidgetActionParams.WIDGET_NAME, wgtName)
				.putExtra(WidgetActionParams.WIDGET_TOKEN, wgtToken)
				.putExtra(WidgetActionParams.WIDGET_ICON_WIDTH, iconWidth)
				.putExtra(WidgetActionParams.WIDGET_ICON_HEIGHT, iconHeight)
				.putExtra(WidgetActionParams.WIDGET_ICON_BPP, iconBpp)
				.putExtra(WidgetActionParams.WIDGET_ICON_DATA, iconData)
				.setClass(Bream.getActivity(), WidgetsDatabaseService.class)
				.setPackage(
						Bream.getActivity().getApplicationInfo().packageName);
		// The intent is final so the posted Runnable can capture it; this call returns before the
		// service has been started.
		startService(intent);
	}

	/**
	 * Only the id is sent, because the service looks up the stored row and its icon file itself.
	 */
	public static void notifyWidgetUninstalled(String wgtId) {
		final Intent intent = new Intent();
		intent.setAction(
				Bream.getActivity().getResources()
						.getString(R.string.action_widget_db_delete))
				.putExtra(WidgetActionParams.WIDGET_ID, wgtId)
				.setClass(Bream.getActivity(), WidgetsDatabaseService.class)
				.setPackage(
						Bream.getActivity().getApplicationInfo().packageName);
		startService(intent);
	}
	
	private static void startService(final Intent intent) {
		Bream.getHandler().post(new Runnable() {
			@Override
			public void run() {
				Bream.getActivity().startService(intent);
			}
		});
	}

}
