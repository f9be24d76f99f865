/*
 * Binds one home-screen app widget id to an analog clock widget run by OperaWidgetManager and
 * paints that widget's icon into the app widget. After init registers the view as a listener,
 * update starts the clock widget once the manager reports a positive id, claims it, sizes it 50 by
 * 50 and requests icon data. Manager events then drive the drawing. A status of 2 repaints; any
 * other nonzero status after EVT_ICON_DATA falls back to static icon data. A closed connection
 * resets the view, so the next update starts the widget again.
 */
package com.opera;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

// Shows a widget of the OperaWidgetManager in a home screen app widget.
public class OperaAppWidgetView implements OWMListener {
    private int m_appwidgetid;
    /**
     * A value of 0 means no manager widget has been started yet; update and the event handler both
     * test for it.
     */
    private int m_widget_id;
    private String m_packagename;
    private int m_layout;
    private AppWidgetManager m_manager;
    private OperaWidgetManager m_widget_manager;

    public OperaAppWidgetView(int awid, String pkg, int layout, AppWidgetManager manager){
            m_appwidgetid = awid;
                m_widget_id = 0;
            m_packagename = pkg;
            m_layout = layout;
                m_manager = manager;
                m_widget_manager = null;
    }

    public int appWidgetId(){
            return m_appwidgetid;
    }

    public void init(OperaWidgetManager widget_manager){
            // Once, please.
            assert (m_widget_manager == null);
            m_widget_manager = widget_manager;
            m_widget_manager.addListener(this);
    }

    public void close(){
            // Needs init to have run first, because m_widget_manager is null until then.
            m_widget_manager.removeListener(this);
    }

    public void update(){
            if (m_widget_manager != null) {
                    // The widget is started once per connection. While m_widget_id is nonzero,
                    // update skips straight to requesting icon data.
                    if (m_widget_id == 0) {
                            if (OperaWidgetManager.g_analog_clock_id <= 0) {
                                    return;
                            }
                            m_widget_id = OperaWidgetManager.g_analog_clock_id;
                            m_widget_manager.startWidget(m_widget_id);
                            m_widget_manager.claimWidgetOwnership(m_widget_id);
                            m_widget_manager.setWidgetSize(m_widget_id, 50, 50);
                    }
                    m_widget_manager.requestIconData(m_widget_id);
            }
    }

    // OWMListener's methods:
    @Override
    public void widgetManagerEvent(OperaWidgetManager manager, int event, int widget_id, Object args){
            // Before a widget is started, any event carrying a nonzero id retries update, which
            // returns early while the clock id is not positive. Otherwise only events for this
            // widget, or for id 0, are handled.
            if (m_widget_id == 0 && widget_id != 0) {
                    update();
            } else if (widget_id == 0 || widget_id == m_widget_id) {
                    if (event == OperaWidgetManager.EVT_CONNECTION_CLOSED) {
                            m_widget_id = 0;
                    } else
                    if (event == OperaWidgetManager.EVT_ICON_DATA ||
                                    event == OperaWidgetManager.EVT_STATIC_ICON_DATA){
                            // A status of 0 does nothing.
                            int status = m_widget_manager.iconDataStatusFor(m_widget_id);
                            if (status == 2) {
                                    redrawWidget();
                            } else if (status != 0 &&
                                            event == OperaWidgetManager.EVT_ICON_DATA) {
                                    m_widget_manager.requestStaticIconData(m_widget_id);
                            }
                    } else
                    if (event == OperaWidgetManager.EVT_ICON_CHANGED){
                            // get data.
                            // If data is already get this call does not hurt.
                            m_widget_manager.requestIconData(m_widget_id);
                    }
            }
    }

    public void claimWidget(){
            if(m_widget_manager != null) {
                    m_widget_manager.claimWidgetOwnership(m_widget_id);
            }
    }

    private void redrawWidget(){
            // Paint the widget icon into a bitmap and push it to the app widget.
            final int width = 50;
            final int height = 50;
            RemoteViews views = new RemoteViews(m_packagename, m_layout);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // If painting fails, the app widget keeps its previous image.
            if (m_widget_manager.paintIconToBitmap(m_widget_id, bmp)) {
                    views.setImageViewBitmap(R.id.appwidget_image, bmp);
                    m_manager.updateAppWidget(m_appwidgetid, views);
            }
    }
}
