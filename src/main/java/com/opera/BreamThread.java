/*
 * Runs the Bream engine on its own thread. mainLoop initializes the engine, registers teardown
 * with an OperaCleaner, loads the script and finally enters breamThreadRun. Once mainLoop ends,
 * the cleaner runs whatever teardown was registered and Bream is told the thread has finished. An
 * init failure goes to Bream.initError and returns early, so the cleanup and the finish callback
 * still run.
 */
package com.opera;

import android.os.Process;

/**
 * Thread for all Bream components.
 */

public class BreamThread extends Thread {

    /**
     * Collects teardown steps as each resource comes into being, so only steps that succeeded are
     * undone.
     */
    private final OperaCleaner m_cleaner = new OperaCleaner();

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        mainLoop();
        m_cleaner.run();
        Bream.onBreamThreadFinshed();
    }

    void mainLoop() {
        int rc;
        // breamMdeInit runs only when GPU rendering is off.
        if (!Bream.USE_GPU_RENDERING) {
            rc = BreamNative.breamMdeInit();
            if (rc != 0) {
                Bream.initError("breamMdeInit()", rc);
                return;
            }
        }

        BreamNative.breamAddFont("/system/fonts/DroidSansJapanese.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSansFallback.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSans.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSans-Bold.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSansMono.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSerif-Regular.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSerif-Italic.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSerif-BoldItalic.ttf");
        BreamNative.breamAddFont("/system/fonts/DroidSerif-Bold.ttf");

        rc = BreamNative.breamThreadInit(Bream.getWidth(), Bream.getHeight());
        if (rc != 0) {
            Bream.initError("breamThreadInit()", rc);
            return;
        }

        // breamThreadDestroy is registered only after breamThreadInit returned 0, so a failed init
        // is never torn down.
        m_cleaner.push(new Runnable() {
            @Override
            public void run() {
                Log.d("Cleaner:BreamNative.breamThreadDestroy();");
                BreamNative.breamThreadDestroy();
            }
        });

        if (!BreamNative.breamLoad(Bream.BREAM_FILE, Bream.DEBUGINFO_FILE)) {
            Bream.initError("breamLoad()", -1);
            return;
        }

        // The inited flag and the broadcast both come before breamThreadRun, which is the last
        // call in mainLoop.
        Bream.setInited(true);
        // Signal that initialization is done
        Bream.sendBroadcast("bream_initialized_action");
        BreamNative.breamThreadRun();
    }
}
