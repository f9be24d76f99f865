package com.opera;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
  * provides access to Opera Shell java implementation.<br>
 * This class is a wrapper for the appropriate C functions that manage the<br>
 * widget manager.<br>
 */
public class OperaWidgetManager {
	/** widget state */
	public static enum State
	{	UNKNOWN,
		STOPPED,
		APPLICATION,
		DOCKED;
	};

	//	widget manager event types
	public static final int EVT_CONNECTION_CLOSED          =  1;
	public static final int EVT_ICON_DATA                  =  2;
	public static final int EVT_STATIC_ICON_DATA           =  3;
	public static final int EVT_ICON_CHANGED               =  4;
	public static final int EVT_WIDGET_INFO                =  5;	/// data: WidgetInfo
	public static final int EVT_WIDGET_LIST                =  6;
	public static final int EVT_PERSISTENT_WIDGET_ID       =  7;
	public static final int EVT_WIDGET_ICON_VISIBILITY_CHANGE_FAILED = 8;	/// data: Integer
	public static final int EVT_WIDGET_STATE               =  9;	/// data: WidgetState

	/** this is true, if the user has the widget manager open and it should not be disturbed by widgets */
	private static boolean g_widget_manager_active = false;
	/** list of the managers that have an open connection */
	private static List<OperaWidgetManager> g_active_managers = new LinkedList<OperaWidgetManager>();
	public static int g_analog_clock_id = 0;

	///	widget info
	public class WidgetInfo
	{	public String widget_name;						///	widget name
		public String widget_descr;						///	widget description
		public String author_name;						///	author name, initials
		public String author_org;						///	author organization
		public String author_email;						///	author email address
		public boolean dockable;						///	widget is currently dockable in the toolbar
		public boolean deletable;						///	widget is currently deletable
	};

	public class WidgetIconSize
	{	public int width;
		public int height;
	};

	public class WidgetState
	{	public State state;
		public int isVisible;
		public int running;
		public int error;
	};

	/** native connection id */
	private int m_conn = 0;

	/** array of listener objects */
	private List<OWMListener> m_listeners = new LinkedList<OWMListener>();

	/** simple constructor. */
	public OperaWidgetManager()
	{	connect();
	}

	/**
	 * adds a listener object to this widget manager
	 * @param listener an object that implements the OWMListener
	 */
	public synchronized void addListener(OWMListener listener)
	{	m_listeners.add(listener);
	}

	/**
	 * removes a listener object from this widget manager
	 * @param listener a previously added object
	 */
	public synchronized void removeListener(OWMListener listener)
	{	m_listeners.remove(listener);
	}

	/**
	 * connect to the widget manager. Does nothing if already connected.
	 */
	public synchronized void connect()
	{	if(!isConnected())
		{	m_conn = native_open();
			// A non-positive id means the open failed. The manager stays disconnected and a later
			// connect() tries again.
			if(m_conn > 0)
			{	//	add connection to global list of active connections
				// Only connected managers are listed, so the static event dispatchers can find
				// them by connection id.
				g_active_managers.add(this);

				//	query the widgets
				native_requestwidgetlist(m_conn);
			}
		}
	}

	/**
	 * request the full icon for a widget
	 * @return true if the connection was setup
	 */
	public boolean requestIconData(int widget_id)
	{	if(!isConnected())
			return false;
		// Like the other request methods, true only means the request was sent. The result arrives
		// later as a listener event.
		native_requesticondata(m_conn,widget_id);
		return true;
	}

	/**
	 * request the static image for a widget
	 * @return true if the connection was setup
	 */
	public boolean requestStaticIconData(int widget_id)
	{	if(!isConnected())
			return false;
		native_requeststaticicondata(m_conn,widget_id);
		return true;
	}

	/**
	 * @return true if connected
	 */
	public boolean isConnected()
	{	return m_conn > 0;
	}

	/**
	 * close the connection to the widget manager
	 */
	public void close()
	{	//	remove connection from global list of active connections
		// The manager is removed from the list even if it was never connected, so events for it
		// stop being dispatched.
		g_active_managers.remove(this);

		if(isConnected())
		{	int conn = m_conn;
			// m_conn is cleared before native_close. During and after that call, every request
			// method already returns false.
			m_conn = 0;
			native_close(conn);
		}
	}

	/**
	 * activate the widget manager UI
	 */
	public boolean activateWM()
	{	if(!isConnected())
			return false;
		native_activateWM(m_conn);
		return true;
	}

	/**
	 * deactivate the widget manager UI
	 */
	public boolean deactivateWM()
	{	if(!isConnected())
			return false;
		native_deactivateWM(m_conn);
		return true;
	}

	/**
	 * start maximization of the widget
	 * check the eventStatus for operation result
	 */
	public boolean maximizeWidget(int widget_id)
	{	if(!isConnected())
			return false;
		native_maximize(m_conn,widget_id);
		return true;
	}

	/**
	 * set widget size and restart it
 	 * check the eventStatus for operation result
	 */
	public boolean setWidgetSize(int widget_id, int width, int height)
	{	if(!isConnected())
			return false;
		native_setWidgetSize(m_conn,widget_id,width,height);
		return true;
	}

	/**
	 * start widget
 	 * check the eventStatus for operation result
	 */
	public boolean startWidget(int widget_id)
	{	if(!isConnected())
			return false;
		native_startWidget(m_conn,widget_id);
		return true;
	}

	/**
	 * stop widget
 	 * check the eventStatus for operation result
	 */
	public boolean stopWidget(int widget_id)
	{	if(!isConnected())
			return false;
		native_stopWidget(m_conn,widget_id);
		return true;
	}

	/**
	 * show the widget in Widget Manager
 	 * check the eventStatus for operation result
	 */
	public boolean showWidgetInWidgetManager(int widget_id)
	{	if(!isConnected())
			return false;
		native_uiShowWidget(m_conn,widget_id);
		return true;
	}

	/**
	 * set widget icon visible
 	 * check the eventStatus for operation result
	 */
	public boolean setWidgetIconVisible(int widget_id, boolean visible)
	{	if(!isConnected())
			return false;
		native_setWidgetIconVisible(m_conn,widget_id,visible);
		return true;
	}

	/**
	 * request the widget info
 	 * check the eventStatus for operation result
	 */
	public boolean requestWidgetInfo(int widget_id)
	{	if(!isConnected())
			return false;
		native_requestwidgetinfo(m_conn,widget_id);
		return true;
	}

	/**
	 * Get the widget ID for a widget that was running when the widget was installed.
	 * @param persistent_id persistent widget id from manifest
 	 * check the eventStatus for operation result
	 */
	public boolean requestFindWidget(String persistent_id)
	{	if(!isConnected() || persistent_id == null)
			return false;
		native_findWidget(m_conn,persistent_id);
		return true;
	}

	/**
	 * Get the persistent ID for a widget that currently is running in the widget manager
	 * @param widget_id widget id
 	 * check the eventStatus for operation result
	 */
	public boolean requestFindWidget(int widget_id)
	{	if(!isConnected())
			return false;
		native_findWidget(m_conn,widget_id);
		return true;
	}

	///	requests the widget list. use the appropriate event callbacks.
	///	Note: there is no distinction between an empty widget list and a list request that failed (e.g. on device shutdown). Do not rely on the returned list being empty, but use the connection events too to stop the shell when the device shuts down.
	public boolean requestGetWidgetList()
	{	if(!isConnected())
			return false;
		native_requestwidgetlist(m_conn);
		return true;
	}

	///	requests the widget status. use the appropriate event callbacks.
	public boolean requestWidgetStatus(int widget_id)
	{	if(!isConnected())
			return false;
		native_requestwidgetstatus(m_conn,widget_id);
		return true;
	}

	/**
	 * checks whether an bitmap has been created for the icon of a certain widget
	 */
	public boolean hasIconDataFor(int widget_id)
	{	if(!isConnected())
			return false;
		int status=native_iconDataStatus(m_conn,widget_id);
		// Status 2 means the bitmap is ready (0 means error, 1 means not yet requested).
		return status==2;
	}

	/**
	 * checks the status for an bitmap that has to be created for the icon of a certain widget
	 * @return 0=error, connection closed. 1=not ready yet, use requesticondata or requeststaticicondata first. 2=ok.
	 */
	public int iconDataStatusFor(int widget_id)
	{	if(!isConnected())
			return 0;
		return native_iconDataStatus(m_conn,widget_id);
	}

	/**
	 * Fills in the outBitmap with the widget icon data, if the widget icon was requested with
	 * requesticon function.
	 */
	public boolean paintIconToBitmap(int widget_id, Bitmap outBitmap)
	{	if(!isConnected())
			return false;
		// This needs a prior requestIconData or requestStaticIconData call. Otherwise no icon data
		// exists to paint.
		return native_paintIconToBitmap(m_conn,widget_id,outBitmap);
	}

	/**
	 * force ownership
	 */
	public void claimWidgetOwnership(int widget_id)
	{	if(g_widget_manager_active)
			return;

		if(!isConnected())
			return;

		native_claimOwnership(m_conn,widget_id);
	}

	/**
	 * call this when the shell minimizes, i.e. the widget manager shell comes
	 * to the foreground.
	 */
	public static void widgetManagerDisplayed()
	{	g_widget_manager_active = true;
		// Only the first connected manager is told to activate the widget manager UI.
		if(!g_active_managers.isEmpty())
		{	final OperaWidgetManager man = g_active_managers.get(0);
			man.activateWM();
		}
	}

	/**
	 * call this when the shell has been maximized, i.e. the widget manager shell is not
	 * longer in the foreground.
	 */
	public static void widgetManagerHidden()
	{	g_widget_manager_active = false;
		// Only the first connected manager is told to deactivate the widget manager UI.
		if(!g_active_managers.isEmpty())
		{	final OperaWidgetManager man = g_active_managers.get(0);
			man.deactivateWM();
		}

	}

	/**
	 * finds the active manager with the given connection id
	 */
	public static OperaWidgetManager managerByConnId(int conn_id)
	{	for(OperaWidgetManager man : g_active_managers)
		{	if(man.m_conn == conn_id)
				return man;
		}
		// A null return means no listed manager has this connection id, for example after close().
		return null;
	}

	/**
	 * event that is send when the connection to a widget manager is closed
	 */
	public static void eventConnectionClosed(int conn_id)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man != null)
		{	man.m_conn = 0;
			man.close();
			man.notifyEvent(EVT_CONNECTION_CLOSED,0,null);
		}
	}

	/**
	 * event that is send when a widget list is ready
	 */
	public static void eventWidgetList(int conn_id, int[] widgets)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(widgets.length>=1 && widgets[0] <= 0)
		{	///	error
			android.util.Log.d("OWM","Widget list event failed");
		}
		else if(man != null)
			man.notifyEvent(EVT_WIDGET_LIST,0,widgets);
	}

	/**
	 * event that is send when a widget info is ready
	 */
	public static void eventWidgetInfo(int conn_id, int widget_id, String widget_name, String widget_descr, String author_name, String author_org, String author_email, boolean dockable, boolean deletable)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		// An event without a widget name is dropped. Other null strings become empty, so listeners
		// never see null fields.
		if(man == null || widget_name==null)
			return;

		// WidgetInfo is an inner class, so it must be created through the owning manager instance.
		WidgetInfo info = man.new WidgetInfo();
		info.widget_name = new String(widget_name!=null ? widget_name : "");
		info.widget_descr = new String(widget_descr!=null ? widget_descr : "");
		info.author_name = new String(author_name!=null ? author_name : "");
		info.author_email = new String(author_email!=null ? author_email : "");
		info.author_org = new String(author_org!=null ? author_org : "");
		info.dockable = dockable;
		info.deletable = deletable;
		man.notifyEvent(EVT_WIDGET_INFO,widget_id,info);
	}

	/**
	 * event that is send when a full icon data is ready
	 */
	public static void eventIconData(int conn_id, int widget_id, int width, int height)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man == null)
			return;

		// Both icon events deliver a WidgetIconSize as data. The bitmap itself is fetched with
		// paintIconToBitmap.
		WidgetIconSize icon_size = man.new WidgetIconSize();
		icon_size.width = width;
		icon_size.height = height;
		man.notifyEvent(EVT_ICON_DATA,widget_id,icon_size);
	}

	/**
	 * event that is send when a static icon data is ready
	 */
	public static void eventStaticIconData(int conn_id, int widget_id, int width, int height)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man == null)
			return;

		WidgetIconSize icon_size = man.new WidgetIconSize();
		icon_size.width = width;
		icon_size.height = height;
		man.notifyEvent(EVT_STATIC_ICON_DATA,widget_id,icon_size);
	}

	/**
	 * event that is send when an icon has been changed
	 */
	public static void eventIconChanged(int conn_id, int widget_id)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man != null)
			man.notifyEvent(EVT_ICON_CHANGED,widget_id,null);
	}

	/**
	 * event that is send when a widget id has been successfully mapped to a persistent id
	 */
	public static void eventPersistentWidgetId(int conn_id, int widget_id, String persistent_id)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man != null)
			man.notifyEvent(EVT_PERSISTENT_WIDGET_ID,widget_id,new String(persistent_id));
	}

	/**
	 * event that is send when changing the visibility of a widget icon failed
	 */
	public static void eventIconVisibilityChangeFailed(int conn_id, int widget_id, int error)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man != null)
			man.notifyEvent(EVT_WIDGET_ICON_VISIBILITY_CHANGE_FAILED,widget_id,error);
	}

	/**
	 * event that is send when a widget state is available
	 */
	public static void eventWidgetState(int conn_id, int widget_id, int state, int isVisible, int running, int error)
	{	OperaWidgetManager man = managerByConnId(conn_id);
		if(man != null)
		{	WidgetState data = man.new WidgetState();
			// Native states 0 to 3 map to the State constants in order. Any other value leaves
			// data.state null.
			switch(state)
			{	case 0:
				data.state = State.UNKNOWN;
				break;
			case 1:
				data.state = State.STOPPED;
				break;
			case 2:
				data.state = State.APPLICATION;
				break;
			case 3:
				data.state = State.DOCKED;
				break;
			}
			data.running = running;
			data.error = error;
			data.isVisible = isVisible;
			man.notifyEvent(EVT_WIDGET_STATE,widget_id,data);
		}
	}

	/**
	 * handle events
	 * clones the listener list to avoid nested synchronization
	 */
	private void notifyEvent(int event_type, int widget_id, Object data)
	{	List<OWMListener> toNotify = new LinkedList<OWMListener>();
		// The snapshot is taken under the lock and listeners run outside it. A listener may
		// therefore add or remove listeners without a concurrent modification error or holding
		// this lock.
		synchronized (this)
		{	for(OWMListener l : m_listeners)
				toNotify.add(l);
		}
		for(OWMListener l : toNotify)
			l.widgetManagerEvent(this,event_type,widget_id,data);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//  native calls
	/**
	 * start UI communications
	 */
	private native int  native_open();
	private native void native_close(int conn);
	private native void native_activateWM(int conn);
	private native void native_deactivateWM(int conn);
	private native void native_maximize(int conn, int widget_id);
	private native void native_setWidgetSize(int conn, int widget_id, int width, int height);
	private native void native_startWidget(int conn, int widget_id);
	private native void native_stopWidget(int conn, int widget_id);
	private native void native_uiShowWidget(int conn, int widget_id);
	private native void native_setWidgetIconVisible(int conn, int widget_id, boolean visible);
	private native void native_requestwidgetinfo(int conn, int widget_id);
	private native void native_findWidget(int conn, int widget_id);
	private native void native_findWidget(int conn, String persistent_id);
	private native void native_requestwidgetlist(int conn);
	private native void native_requestwidgetstatus(int conn, int widget_id);
	private native void native_requesticondata(int conn, int widget_id);
	private native void native_requeststaticicondata(int conn, int widget_id);
	private native int  native_iconDataStatus(int conn, int widget_id);
	private native boolean native_paintIconToBitmap(int conn, int widget_id, Bitmap outBitmap);
	private native void native_claimOwnership(int conn, int widget_id);
}
