/*
 * Holds one process-wide set of WidgetData built from the widget DB through
 * WidgetDBHelper.getWidgetList, indexed by persistent id. A second index by integer widget id is
 * filled only through updateWidgetMap. reloadWidgetsList clears all three collections and loads
 * again. Only the context given on the first getInstance call is used; a null one leaves the
 * container empty with no IconHelper.
 */
package com.opera.app_widgets;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetContainer {
	static String TAG = "OperaAppWidgetContainter"; 
	
	private static WidgetContainer sInstance = null;
	private IconHelper mIconHelper;
	
	private Collection<WidgetData> mWidgetsList = new ArrayList<WidgetData>();
	private Map<String, WidgetData> mWidgetsByPersistentId = new ConcurrentHashMap<String, WidgetData>();
	private Map<Integer, WidgetData> mWidgetsById = new ConcurrentHashMap<Integer, WidgetData>();
	
	private WidgetContainer(Context context) {
        if (context != null) {
            mIconHelper = new IconHelper(context);
            loadWidgetsList(context);
        }
	}
	
	public static WidgetContainer getInstance(Context context) {
		// Later calls ignore their context and return the first instance.
		if (sInstance == null) {
			sInstance = new WidgetContainer(context);
		}
		return sInstance;
	}
	
	public void reloadWidgetsList(Context context) {
		mWidgetsList.clear();
	    mWidgetsByPersistentId.clear();
	    // The id index is not rebuilt by loading; it refills only as updateWidgetMap is called
	    // again.
	    mWidgetsById.clear();
		loadWidgetsList(context);
	}

	private void loadWidgetsList(Context context) {
		// The list object is replaced; with duplicate persistent ids the map keeps the last one,
		// so getSize can be smaller than the list.
		mWidgetsList = WidgetDBHelper.getWidgetList(context, mIconHelper);
		for (WidgetData widget : mWidgetsList) {
			mWidgetsByPersistentId.put(widget.getPersistentId(), widget);
		}
	}
	
	public int getSize() {
		// Counts the persistent-id map, not the list.
		return mWidgetsByPersistentId.size();
	}
	
	public WidgetData getWidget(String persistentId) {
		return (persistentId == null ? null : mWidgetsByPersistentId.get(persistentId));
	}

	public WidgetData getWidget(int widgetId){
		return mWidgetsById.get(widgetId);
	}
	
	public Collection<WidgetData> getWidgets() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<WidgetData>(mWidgetsList);
	}
	
	public void updateWidgetMap(int widgetId, String persistentId) {
		WidgetData widget = mWidgetsByPersistentId.get(persistentId);
		// A persistent id not in the map leaves both the index and the widgets unchanged.
		if (widget != null){
			mWidgetsById.put(widgetId, widget);
			widget.setWidgetId(widgetId);
		}
	}
}
