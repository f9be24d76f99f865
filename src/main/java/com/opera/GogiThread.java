/*
 * Runs a thread that brings up the native layers in a fixed order and then blocks in the native
 * run loop. After each step that succeeds, a matching teardown action is pushed onto the cleaner.
 * If a later step fails, or the run loop returns, run executes the cleaner and so undoes only what
 * was set up. The Bream thread is started and the initialized broadcast is sent only after all
 * steps have succeeded.
 */
package com.opera;

import java.io.File;

/**
  * This class is the main stage for loading up Gogi and Opera.
  */
public class GogiThread extends Thread
{
    /**
     * Collects the teardown actions; run executes them after mainLoop returns by any path.
     */
    private final OperaCleaner m_cleaner = new OperaCleaner();

    @Override
    public void run()
    {
        // Sets the priority before any native setup, so all native work on this thread runs at
        // default priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        mainLoop();
        m_cleaner.run();
        Bream.onGogiThreadFinished();
    }

    /**
     * Initialize Gogi and Opera. Then start the Bream thread.
     */
    void mainLoop() 
    {   
        int rc;
        // Each failure path below returns at once and leaves the teardown to run().
        rc = BreamNative.gogiThreadInit();
        if (rc != 0) {
            Bream.initError("gogiThreadInit()", rc);
            return;
        }
        m_cleaner.push(new Runnable() {
                public void run() {
                    Log.d("Cleaner:BreamNative.gogiThreadDestroy();");
                    BreamNative.gogiThreadDestroy();
                }});

        rc = BreamNative.gogiInit();
        if (rc != 0) {
            Bream.initError("gogiInit()", rc);
            return;
        }
        m_cleaner.push(new Runnable() {
                public void run() {
                    Log.d("Cleaner:BreamNative.gogiShutdown();");
                    BreamNative.gogiShutdown();
                }});

        /*
         * Add the system fonts. Succeeds if at least one font could be added.
         */
        rc = -1;
        // Fonts are tried in the order File.list gives. A missing or unreadable folder makes list
        // return null, which leaves rc at -1 and fails this step. No teardown is pushed for fonts.
        String font_folder = "/system/fonts/";
        File fontDir = new File(font_folder);
        String[] fontFiles = fontDir.list();
        if (null != fontFiles) {
            for (int i = 0; i < fontFiles.length; i++) {
                if (BreamNative.gogiAddFont(font_folder + fontFiles[i]) == 0)
                    rc = 0;
            }
        }
        if (rc != 0) {
            Bream.initError("gogiAddFont()", rc);
            return;    
        }
        
        // Needs at least one font from the step above; the family names are passed through as
        // written.
        rc = BreamNative.opCreateOpera("Droid Sans", "Droid Sans", "Droid Serif", "Droid Sans Mono", "Droid Sans", "Droid Sans");
        if (rc != 0) {
            Bream.initError("CreateOpera()", rc);
            return;
        }
        m_cleaner.push(new Runnable() {
                public void run() {
                    Log.d("Cleaner:BreamNative.opTerminateOpera();");
                    BreamNative.opTerminateOpera();
                }});

        // Started only after Opera exists, so the Bream thread never starts on a failed init.
        Bream.startBreamThread();

        /* Notify that the Gogi thread was initialized. */
        Bream.sendBroadcast("gogi_initialized_action");

        // Blocks until the native loop ends. The return then leads run() into teardown.
        BreamNative.gogiThreadRun();
    }
}
