/*
 * Static hub between the Android activity and the native Bream runtime. The activity is registered
 * with setActivity or init, and most helpers here use it without a null check. init loads the
 * native libraries, sets the working directory and environment, and calls appInit, stopping at the
 * first non-zero code. start then launches GogiThread. Intents arriving before setInited(true) are
 * queued and replayed. Shutdown runs onBreamThreadFinshed, which stops the gogi thread natively,
 * and onGogiThreadFinished, which runs the cleaner and finishes the activity on the main thread.
 */
package com.opera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.opera.pi.ApplicationHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Bream
{
    public static boolean USE_GPU_RENDERING = false;       // Use gpu for rendering in opera
    
    /**
     * These match KeyEvent.ACTION_DOWN and ACTION_UP, which AndroidEventWrapper passes straight
     * through as the press/release argument.
     */
    public static final int Bream_KeyPress = 0;
    public static final int Bream_KeyRelease = 1;

    public static final int ENUM_KEY_OTHER = 0;
    public static final int ENUM_KEY_UP = 1;
    public static final int ENUM_KEY_LEFT = 2;
    public static final int ENUM_KEY_RIGHT = 5;
    public static final int ENUM_KEY_DOWN = 6;
    public static final int ENUM_KEY_POUND = 35;
    public static final int ENUM_KEY_STAR = 42;
    public static final int ENUM_KEY_FIRE = 8;

    public static final int ENUM_KEY_GAMEA = 9;
    public static final int ENUM_KEY_GAMEB = 10;
    public static final int ENUM_KEY_GAMEC = 11;
    public static final int ENUM_KEY_GAMED = 12;

    public static final int ENUM_KEY_NUM0 = 48;
    public static final int ENUM_KEY_NUM1 = 49;
    public static final int ENUM_KEY_NUM2 = 50;
    public static final int ENUM_KEY_NUM3 = 51;
    public static final int ENUM_KEY_NUM4 = 52;
    public static final int ENUM_KEY_NUM5 = 53;
    public static final int ENUM_KEY_NUM6 = 54;
    public static final int ENUM_KEY_NUM7 = 55;
    public static final int ENUM_KEY_NUM8 = 56;
    public static final int ENUM_KEY_NUM9 = 57;

    public static final int ENUM_KEY_SOFT1 = -1;
    public static final int ENUM_KEY_SOFT2 = -2;
    public static final int ENUM_KEY_SOFT3 = -3;
    public static final int ENUM_KEY_SOFT4 = -4;

    public static final int ENUM_KEY_BACK = -5;
    public static final int ENUM_KEY_DELETE = -6;
    public static final int ENUM_KEY_SHIFT = -7;
    public static final int ENUM_KEY_VOLUME_UP = -8;
    public static final int ENUM_KEY_VOLUME_DOWN = -9;
    public static final int ENUM_KEY_TAB = -10;
    public static final int ENUM_KEY_MENU = -11;
    public static final int ENUM_KEY_ENTER = -12;
    public static final int ENUM_KEY_SEARCH = -13;
    /**
     * Marks a key with no Bream mapping; AndroidEventWrapper.onKeyDown returns false for it.
     */
    public static final int ENUM_KEY_NULL = 100;

    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread posts
     * it.
     */
    private static final Handler s_handler = new Handler(Looper.getMainLooper());
    private static final OperaCleaner s_cleaner = new OperaCleaner();
    private static boolean s_init = false;
    private static OperaView s_view = null;
    private static Activity s_activity = null;
	private static int s_width = 0;
	private static int s_height = 0;  
    
    public static void setView(OperaView aView)
    {
        s_view = aView;
    }

    public static OperaView getView()
    {
        return s_view;
    }
    
    public static Activity getActivity()
    {
    	return s_activity;
    }


	/**
	 * Falls back to "." when the package lookup fails; otherwise returns the installed APK path
	 * from sourceDir.
	 */
	public static String getApkPath()
	{
		String ret = ".";
		ApplicationInfo app;
		try
		{
			app = s_activity.getPackageManager().getApplicationInfo(s_activity.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ret;
		}
		
		ret = app.sourceDir;
		
		return ret;
	}
	

	public static void initError(String key, int val)
	{
		Log.d("Error("+val+")", key);

        sendBroadcast("opera_initialization_error_action");
	}

	public static final void dispatchNewIntent(Intent intent)
	{
		if(isInited()){
			handle(intent);
		}
		else{
			addIntentBeforeInited(intent);
		}
	}
	
	private static final void handle(Intent intent){
		final String data = intent.getDataString();
		if (isFilePath(data))
		{
			if (isWidgetPath(data))
			{
				String path = data.replaceFirst("file://", "");
				try
				{
					// If decoding fails, the path keeps its encoded form.
					path = URLDecoder.decode(path, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {}

				if(ApplicationHelper.getBooleanPref(getActivity(), ApplicationHelper.ApplicationPrefs.EULA_AGREE))
				{
				    BreamNative.installWidget(path);
				}
				
			}
			else
			{
				getActivity().moveTaskToBack(true);
				getActivity().startNextMatchingActivity(intent);
			}
		}
		else
		{
			BreamNative.openUrl(data);
		}
	}
	
	private static final boolean isFilePath(String data){
		return (data != null && data.startsWith("file://"));
	}
	
	private static final boolean isWidgetPath(String path){
		return (path != null && path.startsWith("file://") && path.endsWith(".wgt"));
	}
	
	public static final boolean isInited(){
		return s_init;
	}
	
	public static final void setInited(boolean init){
		s_init = init;
		dealIntent();
	}
	
	/**
	 * The re-check covers setInited(true) draining the queue between the isInited test in
	 * dispatchNewIntent and this add, which would otherwise leave the intent waiting.
	 */
	private static final void addIntentBeforeInited(Intent intent){
		s_intentList.add(intent);
		if(s_init){
			dealIntent();
		}
	}
	
	/**
	 * A LinkedBlockingQueue lets intents be added and polled from different threads without extra
	 * locking.
	 */
	final static Queue<Intent> s_intentList = new LinkedBlockingQueue<Intent>();
	/**
	 * Fresh intents are handled in arrival order, and of those flagged "intent_is_old" only the
	 * last is handled, after all the fresh ones: a queue of [A old, B, C old, D] handles B, D,
	 * then C. Nothing happens while s_init is false.
	 */
	private static final void dealIntent(){
		if(s_init){
			Intent lastOldIntent = null;
			Intent it = s_intentList.poll();
			while(it != null){
				boolean oldIntent = it.getBooleanExtra("intent_is_old", false);
				if(oldIntent){
					lastOldIntent = it;
				}
				else{
					handle(it);
				}
				it = s_intentList.poll();
			}
			if(lastOldIntent != null){
				handle(lastOldIntent);
			}
		}
	}
	
	public static void setActivity(Activity ctx)
	{		
		s_activity = ctx;
	}

    public static final String BREAM_FILE = "a";
    public static final String DEBUGINFO_FILE = "debuginfo";
	/**
	 * Returns 0 on success, -1 if the package info lookup fails, or the first non-zero native
	 * code. With a dataDir of "/data/data/p", the working dir and OPERA_DIR become
	 * "/data/data/p/opera/profiles/smartphone".
	 */
	public static int init(Activity ctx)
	{
		s_activity = ctx;
		
        BreamNative.loadLibs(ctx);
        
		// This is a prefix test on the release string, e.g. "2.3.4" passes and "4.0" or "4.2.2" do not.
		Bream.USE_GPU_RENDERING = Build.VERSION.RELEASE.startsWith("2.") && BreamNative.canUseGPU(android.os.Build.MODEL);		


        ApplicationInfo app;
        int rc = 0;
        try
        {
            app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Bream.initError("getApplicationInfo()", -1);
            return -1;
        }

        String operaDir = new File(app.dataDir, "opera/profiles/smartphone").getPath();
        rc = BreamNative.chdir(operaDir);
        if (rc != 0)
        {
            Bream.initError("chdir()", rc);
            return rc;
        }

        rc = BreamNative.setenv("OPERA_DIR", operaDir, 1);
        if (rc != 0)
        {
            Bream.initError("setenv()", rc);
            return rc;
        }

        String operaHome = new File(app.dataDir, ".opera").getPath();
        rc = BreamNative.setenv("OPERA_HOME", operaHome, 1);
        if (rc != 0)
        {
            Bream.initError("setenv()", rc);
            return rc;
        }

        String operaLibDir = new File(app.dataDir, "lib/").getPath();
        rc = BreamNative.setenv("OPERA_LIB_DIR", operaLibDir, 1);
        if (rc != 0)
        {
            Bream.initError("setenv()", rc);
            return rc;
        }

        rc = BreamNative.appInit(Bream.USE_GPU_RENDERING);
        if (rc != 0)
        {
            Bream.initError("appInit()", rc);
            return rc;
        }
		
        // appDestroy is queued on the cleaner only after appInit succeeds, so clean() only tears
        // down a runtime that started.
        s_cleaner.push(new Runnable() {
			@Override
			public void run()
			{
				BreamNative.appDestroy();
			}
		});
		return 0;
	}

    public static int start()
    {
        // Resets the calling thread's priority before the gogi thread is created from it.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

        startGogiThread();
        
        return 0;
    }
    
    public static int getWidth()
    {
        // Both dimensions read 0 until a view is set.
        return s_view != null ? s_view.getViewWidth() : 0;
    }

    public static int getHeight()
    {
        return s_view != null ? s_view.getViewHeight() : 0;
    }
    
    public static void startGogiThread()
    {
    	Thread gogiThread = new GogiThread();
    	gogiThread.start();
    }

    public static void clean()
    {
        s_cleaner.run();
    }    

    public static void startBreamThread()
    {

		// Thread creation is posted to the main looper, so it happens on the UI thread whichever
		// thread calls this.
		s_handler.post(new Runnable() {
			@Override
			public void run()
			{
		    	BreamThread breamThread = new BreamThread();
		    	breamThread.start();
			}
		});

    }
    
    public static void onGogiThreadFinished()
    {
        // Cleanup and finish() are posted to the UI thread, not run on the thread reporting
        // completion.
        s_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("Cleaner:Bream.clean()");
                clean();
                s_activity.finish();
            }
        });
    }

    /**
     * Stops the gogi thread natively, then broadcasts "opera_exit_action"; the finishing gogi
     * thread later leads to onGogiThreadFinished.
     */
    public static void onBreamThreadFinshed()
    {   // Pass to native
        Log.d("Cleaner:BreamNative.gogiThreadStop();");
        BreamNative.gogiThreadStop();

        sendBroadcast("opera_exit_action");
    }
    
    public static Handler getHandler()
    {
        return s_handler;
    }

    public static void sendBroadcast(String message)
    {
        // Null or empty messages are dropped; otherwise the message becomes the broadcast intent's
        // action.
        if (message != null && message.length() != 0)
        {
            Intent broadcast_intent = new Intent(message);
            s_activity.sendBroadcast(broadcast_intent);
        }
    }

    public static String getStringById(int string_id)
    {
        return s_activity.getResources().getString(string_id);
    }

    public static void sendBroadcast(int string_id)
    {
        String message = getStringById(string_id);
        sendBroadcast(message);
    }

    public static boolean isOperaInitialized()
    {
        // s_activity must be an Opera instance, since these three helpers cast it; with no
        // activity, the first two return false and the third does nothing.
        return s_activity != null ? ((Opera)s_activity).isInitialized() : false;
    }

    public static boolean isRunningFromHomeScreen()
    {
        return s_activity != null ? ((Opera)s_activity).isRunningFromHomeScreen() : false;
    }

    public static void clearFlagIsRunningFromHomescreen()
    {
        if (s_activity != null)
        {
            ((Opera)s_activity).clearFlagIRunningFromHomeScreen();
        }
    }
    
}
