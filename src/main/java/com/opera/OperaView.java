package com.opera;

import android.content.Context;

/**
 * provides basic Opera view functionality.
 */
interface OperaView {
    /**
     * Post code to a local message queue.
     *
     * @param r a runnable containing the code to be executed by the message queue
     *
     * @return true if success
     */
    public boolean post(Runnable r);
    /**
     * Unlike requestRedraw, a focus request reports success through its boolean, as post does.
     */
    public boolean requestFocus();
    public void    requestRedraw();
    public int     getViewWidth();
    public int     getViewHeight();
    public Context getContext();
    public void    handleNativeMessages(int milliSeconds);
}
