/*
 * One player that stands for an id which MediaPlayerManager hands out in the constructor. Each
 * call goes to the manager with that id, and seconds are converted to milliseconds. The field
 * mState gates the calls so that only those allowed in the current state are passed on, and a
 * successful call moves it forward. load prepares synchronously and registers the player for eject
 * handling. stop unregisters it, reports completion natively and releases the id.
 */
package com.opera.pi.mediaplayer;

import android.os.Environment;

public class MultimediaPlayerSDK4 extends MultimediaPlayerBaseSDK4 {
    static final String TAG="MultimediaPlayer";
    private STATE mState = STATE.IDLE;
    /**
     * Only stored and read back through setPreviousState and getPreviousState.
     */
    private STATE mPreviousState = STATE.IDLE;
    MediaPlayerManager mMediaPlayerManager;
    int mPlayerId;
    
    public MultimediaPlayerSDK4() {       
        
        mMediaPlayerManager = MediaPlayerManager.GetMediaPlayerManager();
        mPlayerId = mMediaPlayerManager.createPlayer(this);        
        // The receiver is built for every instance but is registered only by the player that makes
        // the shared list non-empty.
        mBroadcastReciver = new MultimediaPlayerBroadcastReciver(this);
        mState=STATE.IDLE;
    }

    @Override
    public boolean play() {
        boolean result = false;
        // EX_PAUSED is accepted so that a player paused from outside can be started again.
        if ((mState == STATE.PREPARED || 
                mState == STATE.STARTED || 
                mState == STATE.PAUSED || 
                mState == STATE.PLAYBACKCOMPLETED || 
                mState == STATE.EX_PAUSED) && null != mMediaPlayerManager) {
            if (true == mMediaPlayerManager.play(mPlayerId)) {
                mState = STATE.STARTED;
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean pause() {
        boolean result = false;
        // Pausing an already paused player is passed on again.
        if ((mState == STATE.STARTED || mState == STATE.PAUSED) && null != mMediaPlayerManager) {
            if (true == mMediaPlayerManager.pause(mPlayerId)) {
                mState = STATE.PAUSED;
                result = true;
            }
        }
        return result;
    }

    @Override
    public void stop() {
        // Unregistering comes first, so this player is off the eject list before completion is
        // reported and the id is released.
        unregister(this);
        mediaPlayerCompletion();
        if (null != mMediaPlayerManager) {
            mMediaPlayerManager.release(mPlayerId);
        }
    }

    @Override
    public double getPosition() {
        double position = 0.0;
        if (mState != STATE.ERROR && null != mMediaPlayerManager) {
            try {
                // Milliseconds become seconds: 2500 gives 2.5.
                position = mMediaPlayerManager.getPosition(mPlayerId)/1000.0;
            } catch (IllegalStateException e) {
            }
        }
        return position;
    }

    @Override
    public void setPosition(double value) {
        // In PREPARED a seek to 0.0 is not passed on, but other targets are. 1.25 s becomes 1250
        // ms.
        if (((mState == STATE.PREPARED && 0.0 != value) ||
                mState == STATE.STARTED || mState == STATE.PAUSED ||
                mState == STATE.PLAYBACKCOMPLETED) && null != mMediaPlayerManager) {
            mMediaPlayerManager.setPosition(mPlayerId,((int)(value*1000)));
        }

    }

    @Override
    public double getDuration() {
        double duration = 0.0;
        // Duration is only asked for once the player has got past the loading states and is not in
        // ERROR.
        if (mState != STATE.IDLE && mState != STATE.INITIALIZED && mState != STATE.ERROR && null != mMediaPlayerManager) {
            duration = mMediaPlayerManager.getDuration(mPlayerId)/1000.0;
        }
        return duration;
    }

    @Override
    public void setPlaybackRate(double value) {

    }

    @Override
    public void setVolume(double value) {

    }

    @Override
    public void setSize(int sx, int sy) {
        //Right now do Nothing
    }
    
    @Override
    public boolean load(String urlStr) {
        if (null != mMediaPlayerManager) {
            // Setting IDLE first means a failed load leaves the player in IDLE.
            mState = STATE.IDLE;
            if (true == mMediaPlayerManager.load(mPlayerId, urlStr)) {
                mState = STATE.INITIALIZED;           
                if ((mState == STATE.INITIALIZED || mState == STATE.STOPPED)) {
                    if (true == mMediaPlayerManager.prepare(mPlayerId)) {
                        mState = STATE.PREPARED;
                        // Registering happens only after a successful prepare. A player already
                        // listed is ignored.
                        register(this);
                        return true;                
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean setUrl(String urlStr) {
        // Only allowed from IDLE, so a second setUrl without a load in between returns false.
        if (null != mMediaPlayerManager && mState == STATE.IDLE) {
            if (true == mMediaPlayerManager.setUrl(mPlayerId, urlStr)) {
                mState = STATE.INITIALIZED;            
                if (mState == STATE.INITIALIZED || mState == STATE.STOPPED) {
                    // True means asynchronous preparation has started. This method leaves the
                    // state at INITIALIZED.
                    if (true == mMediaPlayerManager.prepareAsync(mPlayerId)) {
                        return true;
                    }
                }                
            }
        }
        return false;
    }

    @Override
    public boolean init() {
        boolean result = false;
        MediaPlayerManager mpm = MediaPlayerManager.GetMediaPlayerManager();
        if(mpm!=null){
            // Passes through the manager's result, or false if there is no manager.
            result = mpm.initialize();
        }
        return result;
    }

    @Override
    public boolean deinit() {
        boolean result = false;
        MediaPlayerManager mpm = MediaPlayerManager.GetMediaPlayerManager();
        if(mpm!=null){
            result = mpm.deinitialize();
         }
        return result;
    }

    private void getVideoProperties() {
    }

    @Override
    public boolean isStorageAvailable() {
        boolean result = false;
        // MEDIA_MOUNTED means external storage is mounted with read and write access.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }
        return result;
    }

    @Override
    public void setState(STATE state) {
        mState = state;        
    }

    @Override
    public STATE getState() {        
        return mState;
    }

    @Override
    public void setPreviousState(STATE state) {
        mPreviousState = state;        
    }

    @Override
    public STATE getPreviousState() {        
        return mPreviousState;
    }
}
