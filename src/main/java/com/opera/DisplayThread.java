/*
 * Runs a render loop that sleeps on its own monitor until another thread sets a work flag, then
 * copies and clears all flags under that lock and does the native work outside it. Each pass
 * handles pending native messages first and paints if a redraw is pending. It then releases any
 * waitForRedraw callers, and only after that replaces the bitmap if the size changed. The bitmap
 * is RGB_565, and the native side renders into it through the handle from bitmapPixels before it
 * is drawn onto the holder's canvas. So a resize only shows up on the next repaint, and nothing is
 * painted before the first resize has created a bitmap.
 */
package com.opera;

/** 
 * Paints the DOM to an android Surface. 
 */

class DisplayThread implements Runnable
{
    /**
     * Cleared by off(); the loop finishes the pass it is in before it exits.
     */
    private boolean running = true;
    private boolean handleNative = false;
    
    private android.view.SurfaceHolder surface_holder = null;

    /**
     * Latest size asked for by resize(); the loop reads it on every pass, but acts on it only when
     * sizeChanged is set.
     */
    private int requestedWidth = 0;
    private int requestedHeight = 0;
    private boolean sizeChanged = false;
    
    private boolean dirty = false;    
    /**
     * Set by waitForRedraw and cleared by run at the end of every pass, whether or not anything
     * was painted.
     */
    private boolean waitObjectTouched = false;
    /**
     * Separate monitor for redraw waiters. run never holds it together with this object's lock.
     */
    private Object waitObject = new Object();

    public void waitForRedraw()
    {
        // The lock order here is waitObject, then this. The loop takes the two locks one after the
        // other, never nested.
        synchronized (waitObject) {
            waitObjectTouched = true;
            // The while loop ends only when run has cleared the flag, so spurious wakeups and
            // interrupts make the caller wait again. The caller returns after the next full pass,
            // which may paint nothing.
            while (waitObjectTouched) {
                synchronized(this) {
                    notifyAll();
                }
                try {
                    waitObject.wait();
                } catch (InterruptedException e) {
                }                    
            }
        }
    }
    
    /**
     * Notify the DisplayThread that the Surface size has changed.
     * This can be called from other threads.
     * @param w New width
     * @param h New height
     */
    public synchronized void resize(int w, int h)
    {
        requestedWidth = w;
        requestedHeight = h;
        sizeChanged = true;
        notifyAll();
    }
    
    /** 
     * Make DisplayThread.run() return 
     */
    public synchronized void off()
    {
        running = false;
        notifyAll();
    }
    
    /**
     * Have the thread handle pending native messages.
     */
    public synchronized void handleNativeMessagesNow()
    {
        handleNative = true;
        notifyAll();
    }
    
    /**
     * Pretend that there was a repaint event at the native side.
     */
    public synchronized void requestRedraw()
    {
        dirty = true;
        notifyAll();
    }
    
    /**
     * @param holder SurfaceHolder for the display Surface.
     */
    public synchronized void setSurfaceHolder(android.view.SurfaceHolder holder)
    {
        surface_holder = holder;
    }
    
    /**
     * {@inheritDoc}
     */
    public void run()
    {       
        // Zero means no pixel buffer yet; it is only set after a resize has created a bitmap.
        int buffer = 0;
        android.graphics.Bitmap bmp = null;
        
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        
        // Native setup must run on this thread before the loop. On failure the error is reported
        // and the thread ends without ever painting.
        int rc = BreamNative.displayThreadInit();
        if (rc != 0) {
            Bream.initError("displayThreadInit()", rc);
            return;
        }
      
        while (running) {                
            boolean repaint, do_resize, do_handle_native;            
            int w, h;
            android.view.SurfaceHolder holder;
                        
            synchronized (this) {
                // Sleeps until there is work, a waitForRedraw caller or a stop request. Interrupts
                // do not end the wait.
                while (!dirty && !handleNative && running && !sizeChanged && !waitObjectTouched) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }                    
                }
                // The flags are copied and reset inside the lock, so a request that arrives during
                // the native work below starts another pass instead of being lost.
                repaint =  dirty;
                dirty = false;
                
                w = requestedWidth; 
                h = requestedHeight;  
                do_resize = sizeChanged;
                sizeChanged = false;
                
                do_handle_native = handleNative;
                holder = surface_holder;
                handleNative = false;
            }
            
            // Skips reallocation when the bitmap already matches. For example, two resize(480,
            // 800) calls in a row build only one bitmap.
            if (bmp != null && bmp.getWidth() == w && bmp.getHeight() == h)
                do_resize = false;
            
            if  (do_handle_native)
                BreamNative.handlePendingMessages();
                
            // A redraw flag consumed here without a buffer, bitmap or holder is dropped, not
            // retried.
            if (buffer != 0 && bmp != null && holder != null && repaint) {
                // The bitmap is only posted when paint returns nonzero; lockCanvas can return null
                // while the surface is not ready, and then this frame is skipped.
                if (BreamNative.paint(buffer) != 0) {               
                    android.graphics.Canvas c = holder.lockCanvas();
                    if (c != null) {                    
                        c.drawBitmap(bmp, 0, 0, null);
                        holder.unlockCanvasAndPost(c);
                    }
                }     
            }
                
            // Runs on every pass, after any paint, to release threads blocked in waitForRedraw.
            synchronized (waitObject) { 
                waitObjectTouched = false;
                waitObject.notifyAll();
            } 
            
            if (do_resize) {                
                // The new bitmap's pixel handle replaces buffer before the native side is told the
                // new size.
                bmp = android.graphics.Bitmap.createBitmap(w,h, android.graphics.Bitmap.Config.RGB_565);
                buffer = BreamNative.bitmapPixels(bmp);
                BreamNative.resize(w, h);
            }
        }            
    }
    
      
    
}
