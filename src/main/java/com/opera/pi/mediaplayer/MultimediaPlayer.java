/*
 * Abstract front for one media player. Subclasses supply playback, seeking, loading, storage
 * checks and state tracking, and the native methods send player events out of Java. create loads
 * MultimediaPlayerSDK4 by reflection on API level DONUT or later. It returns null below that level
 * or when instantiation fails. initialize and deinitialize build a short-lived instance only to
 * run init or deinit on it.
 */
package com.opera.pi.mediaplayer;

import android.os.Build;

public abstract class MultimediaPlayer {

    public abstract boolean play();
    public abstract boolean pause();
    public abstract void stop();
    
    public abstract double getPosition();
    public abstract void setPosition(double value);
    public abstract double getDuration();
    
    public abstract void setPlaybackRate(double value);
    
    public abstract void setVolume(double value);    
    public abstract void setSize(int sx, int sy);
   
    public abstract boolean load(String urlStr);
    public abstract boolean setUrl(String urlStr);

    public abstract boolean init();
    public abstract boolean deinit();
    
    public abstract boolean isStorageAvailable();
    
    /**
     * These event hooks have no Java body; they are implemented natively.
     */
    protected native void mediaPlayerBufferingUpdate();
    protected native void mediaPlayerCompletion();
    protected native void mediaPlayerError();
    protected native void mediaPlayerPrepared();
    protected native void mediaPlayerSeekComplete();
    
    public abstract void setState(STATE state);
    public abstract STATE getState();
    public abstract void setPreviousState(STATE state);
    public abstract STATE getPreviousState();
    
    
    /**
     * May return null, so callers must check.
     */
    public static MultimediaPlayer createInstance() {
        return create();            
    }
    
    public static void initialize() {
        // Each call builds a new instance, and the SDK4 constructor also asks MediaPlayerManager
        // for a player id.
        final MultimediaPlayer mp = create();
        if(mp!=null){
            mp.init();
        }       
    }

    public static void deinitialize() {
        final MultimediaPlayer mp = create();
        if(mp!=null){
            mp.deinit();
        }       
    }

    private static MultimediaPlayer create() {
        // DONUT is API level 4.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT ) {
            try {
                // The class is loaded by name. Any failure is swallowed and null is returned.
                Class<? extends MultimediaPlayer> clazz = Class.forName("com.opera.pi.mediaplayer.MultimediaPlayerSDK4").asSubclass(MultimediaPlayer.class);
                return clazz.newInstance();
            } catch (Exception e) {}           
        }
        return null;
    }

}
