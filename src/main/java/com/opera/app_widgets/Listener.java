package com.opera.app_widgets;

import com.opera.Log;
import com.opera.OWMListener;
import com.opera.OperaWidgetManager;

/**
 * Turns widget manager events into Handler calls. Events arrive as integer codes, and the metadata
 * type depends on the code.
 */
public class Listener implements OWMListener{
	private static String TAG = "OperaAppWidgetListener";
	private Handler mHandler;
	
	public Listener(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void widgetManagerEvent(OperaWidgetManager widgetManager, int event,
        int widgetId, Object metadata) {
        Log.d(TAG, String.format("widgetManagerEvent: event = %d, widgetId = %d, isData = %b",
            event, widgetId, (metadata != null)));
		// Events without a manager are dropped.
		if (widgetManager != null){
			switch(event) {
				// icon data / static icon data ready
				case OperaWidgetManager.EVT_ICON_DATA:
				case OperaWidgetManager.EVT_STATIC_ICON_DATA:
					// Status 2 means the icon data is ready. The icon is forwarded only when size
					// metadata comes with it.
					int status = widgetManager.iconDataStatusFor(widgetId);
					// icon data is ready
					if (status == 2){
                        if (metadata != null) {
                            OperaWidgetManager.WidgetIconSize iconSize = ((OperaWidgetManager.WidgetIconSize)metadata);
                            mHandler.updateIcon(
                                widgetManager, widgetId, event, iconSize.width, iconSize.height);
                        }
					} else if (status != 0
							   && event == OperaWidgetManager.EVT_ICON_DATA) {
						// Only an icon data event asks for static data when it is not ready and
						// the status is not 0. A static icon data event in that state is ignored.
						widgetManager.requestStaticIconData(widgetId);
					}
					break;
				// icon changed
				case OperaWidgetManager.EVT_ICON_CHANGED:
					widgetManager.requestIconData(widgetId);
					break;
				// widget list changed
				case OperaWidgetManager.EVT_WIDGET_LIST:
					if (metadata != null) {
						mHandler.updateWidgetsList(widgetManager, (int[])metadata);
					}
					break;
				// widget state changed
				case OperaWidgetManager.EVT_WIDGET_STATE:
					if (metadata != null){
						OperaWidgetManager.WidgetState state = (OperaWidgetManager.WidgetState)metadata;
						// The running and visible flags arrive as ints, and only 1 counts as true.
						mHandler.updateWidgetStatus(widgetManager, widgetId, state.state,
							state.running == 1, state.isVisible == 1);
					}
					break;
                // persistent widget id changed
                case OperaWidgetManager.EVT_PERSISTENT_WIDGET_ID:
                    if (metadata != null){
                        mHandler.updatePersistentId(widgetManager, widgetId, (String)metadata);
                    }
                    break;
                // setting visibility failed
                case OperaWidgetManager.EVT_WIDGET_ICON_VISIBILITY_CHANGE_FAILED:
                    if (metadata != null) {
                        mHandler.updateVisibilityFailed(widgetManager, widgetId, (Integer)metadata);
                    }
                    break;
			default:
				break;
			}
		}
	}
}
