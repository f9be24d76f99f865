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
        int widgetName, Object metadata) {
        Log.d(TAG, String.format("widgetManagerEvent: event = %d, widgetId = %d, isData = %b",
            event, widgetName, (metadata != null)));
		// Events without a manager are dropped.
		if (widgetManager != null){
			switch(event) {
				// icon changed / dynamic icon changed
				case 2:
				case 3:
					// Status 2 means the icon data is ready. The icon is forwarded only when size
					// metadata comes with it.
					int status = widgetManager.iconDataStatusFor(widgetName);
					// icon data is ready
					if (status == 2){
                        if (metadata != null) {
                            OperaWidgetManager.WidgetIconSize iconSize = ((OperaWidgetManager.WidgetIconSize)metadata);
                            mHandler.updateIcon(
                                widgetManager, widgetName, event, iconSize.width, iconSize.height);
                        }
					} else if (status != 0
							   && event == 2) {
						// Only a static icon change (event 2) asks for static data when it is not
						// ready and the status is not 0. A dynamic change in that state is
						// ignored.
						widgetManager.requestStaticIconData(widgetName);
					}
					break;
				// icon data changed
				case 4:
					widgetManager.requestIconData(widgetName);
					break;
				// widget list changed
				case 6:
					if (metadata != null) {
						mHandler.updateWidgetsList(widgetManager, (int[])metadata);
					}
					break;
				// widget state changed
				case 9:
					if (metadata != null){
						OperaWidgetManager.WidgetState state = (OperaWidgetManager.WidgetState)metadata;
						// The running and visible flags arrive as ints, and only 1 counts as true.
						mHandler.updateWidgetStatus(widgetManager, widgetName, state.state,
							state.running == 1, state.isVisible == 1);
					}
					break;
                // persistent widget id changed
                case 7:
                    if (metadata != null){
                        mHandler.updatePersistentId(widgetManager, widgetName, (String)metadata);
                    }
                    break;
                // setting visibility failed
                case 8:
                    if (metadata != null) {
                        mHandler.updateVisibilityFailed(widgetManager, widgetName, (Integer)metadata);
                    }
                    break;
			default:
				break;
			}
		}
	}
}
