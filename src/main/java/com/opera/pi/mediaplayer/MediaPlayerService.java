/*
 * Keeps Android MediaPlayer instances in a map keyed by integer ids and serves them to clients
 * through the IMediaPlayerService binder stub that onBind returns. A client calls createPlayer to
 * get an id, then uses that id to load a file or set a URL, prepare, play, pause, seek and
 * release. Player callbacks arrive at this service, which looks up the id for the MediaPlayer and
 * passes the event to MediaPlayerManager. A call-state listener, registered on the PI handler,
 * asks the manager to pause each id when the phone rings and to resume it when the line is idle.
 * The stub and the callbacks share the map, the id counter and the static instance.
 */
package com.opera.pi.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.opera.pi.PI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    static final String TAG = "MediaPlayerService";
    private Map<Integer, MediaPlayer> mMediaPlayers;
    /**
     * Next id to hand out. It starts at 1 so that -1 can mean an unknown player, and it only
     * grows, so an id is not reused after release.
     */
    private int mNextPlayerID;
    
    /**
     * Set in the constructor. registerListeners passes it to every player as the callback target.
     */
    private static MediaPlayerService mMediaPlayerService;
    
    /**
     * Stays null until the runnable posted by the constructor has run on the PI handler.
     */
    MediaPlayerPhoneStateListener mMediaPlayerPhoneStateListener;
    
    public MediaPlayerService() {
        mNextPlayerID = 1;
        mMediaPlayers = new HashMap<Integer, MediaPlayer>();
        mMediaPlayerService = this;
        // Creating and registering the listener is posted to PI's handler, so both happen on that
        // handler's thread and not in the constructor.
        final Runnable r = new Runnable(){
            public void run() {
                mMediaPlayerPhoneStateListener = new MediaPlayerPhoneStateListener();
                mMediaPlayerPhoneStateListener.register();
            }
        };
        PI.getHandler().post(r);
    }
    
    // Returns the id the player is stored under, or -1 if it is unknown.
    public Integer getKeyFromMap(MediaPlayer mp) {
        // containsValue skips the key scan when the player is not stored. Otherwise keys are
        // scanned and values compared by identity: with {1→a, 2→b}, looking up b returns 2.
        if (mMediaPlayers.containsValue(mp)) {
            Set<Integer> set = mMediaPlayers.keySet();
            for (int i : set) {
                if (mp == mMediaPlayers.get(i)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    @Override
    protected void finalize() throws Throwable {
        final Runnable r = new Runnable(){
            public void run() {
                mMediaPlayerPhoneStateListener.unregister();
            }
        };
        PI.getHandler().post(r);
        super.finalize();
    }

    @Override
    public void onDestroy() {
        // The registered phone listener keeps this service reachable, so finalize would never run:
        // the listener is unregistered and the players are released here.
        for (MediaPlayer mp : mMediaPlayers.values()) {
            mp.release();
        }
        mMediaPlayers.clear();
        // Unregistering is posted to the same handler that did the registration.
        PI.getHandler().post(new Runnable(){
            public void run() {
                mMediaPlayerPhoneStateListener.unregister();
            }
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMediaPlayerServiceStub;
    }
    
    /**
     * Every method looks up the id first. An unknown id changes nothing and gives false or 0.0,
     * except pause and release, which return true.
     */
    private final IMediaPlayerService.Stub mMediaPlayerServiceStub = new IMediaPlayerService.Stub() {        
        @Override
        public boolean play(int id) {
            boolean result = false;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                mp.start();
                result = true;
            }
            return result;
        }
        
        @Override
        public boolean pause(int id) {
            // Returns true whether or not the id is known.
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                mp.pause();
            }
            return true;
        }
        
        @Override
        public void stop(int id) {
        }
        
        @Override
        public double getPosition(int id) {
            double result = 0.0;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                // MediaPlayer reports milliseconds. An IllegalStateException is reported through
                // onError with what and extra set to 0, and 0.0 is returned.
                try {
                    result = mp.getCurrentPosition();
                }
                catch (IllegalStateException e) {
                    onError(mp, 0, 0);
                }
            }
            return result;
        }
        
        @Override
        public void setPosition(int id, double value) {
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                // The cast drops the fraction: 1500.9 seeks to 1500 ms.
                int position = (int)value;
                try {
                    mp.seekTo(position);
                }
                catch (IllegalStateException e) {
                    onError(mp, 0, 0);
                }
            }
        }
        
        @Override
        public double getDuration(int id) {
            double result = 0.0;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                try {
                    // Duration in milliseconds. An IllegalStateException goes to onError and
                    // leaves 0.0.
                    result = mp.getDuration();
                }
                catch (IllegalStateException e) {
                    onError(mp, 0, 0);
                }
            }
            return result;
        }
        
        @Override
        public void setPlaybackRate(int id, double value) {
        }
        
        @Override
        public void setVolume(int id, double value) {
        }
        
        @Override
        public boolean load(int id, String fileStr) {
            boolean result = false;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                try {
                    // reset puts the player back in the idle state so that a new data source can
                    // be set. If reset throws, a new MediaPlayer with the callbacks registered
                    // replaces the old one under the same id.
                    mp.reset();
                }
                catch (IllegalStateException e) {
                    mp.release();
                    unregisterListeners(mp);
                    mMediaPlayers.remove(mp);
                    mp = new MediaPlayer();
                    registerListeners(mp);
                    mMediaPlayers.put(id, mp);
                }
                if (fileStr != null) {
                    if (fileStr.startsWith("file://")) {
                        fileStr = fileStr.substring(7);
                    }
                    final File fileSource = new File(fileStr);
                    // A path that does not exist, or a null fileStr, leaves the result false.
                    if (fileSource.exists()) {
                        try {
                            mp.setDataSource(fileStr);
                            result = true;
                        }
                        catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }
        
        @Override
        public boolean setUrl(int id, String urlStr) {
            boolean result = false;
            MediaPlayer mp = mMediaPlayers.get(id);
            // Unlike load, no reset happens first. Any exception from setDataSource gives false.
            if (urlStr != null && mp != null) {
                try {
                    mp.setDataSource(urlStr);
                    result = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        
        @Override
        public boolean release(int id) {
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                mp.release();
                // Later calls with this id find nothing.
                mMediaPlayers.remove(id);
            }
            return true;
        }
        
        @Override
        public boolean prepare(int id) {
            boolean result = false;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                try {
                    // prepare blocks until done, and the manager is told here as soon as it
                    // returns.
                    mp.prepare();
                    MediaPlayerManager.GetMediaPlayerManager().mediaPlayerPrepared(id);
                    result = true;
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public boolean prepareAsync(int id) {
            boolean result = false;
            MediaPlayer mp = mMediaPlayers.get(id);
            if (mp != null) {
                try {
                    // Returns at once. onPrepared tells the manager once preparation has finished.
                    mp.prepareAsync();
                    result = true;
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public int createPlayer() {
            // new never yields null, so every call stores a player under a fresh id.
            int tmpId = -1;
            MediaPlayer mp = new MediaPlayer();
            if (mp != null) {
                registerListeners(mp);
                // Post-increment: the first call returns 1 and the next returns 2.
                tmpId = mNextPlayerID++;
                mMediaPlayers.put(tmpId, mp);            
            }
            return tmpId;
        }
        
        // Every player uses the single static service instance as the target for these six
        // callbacks.
        private void registerListeners(MediaPlayer mp) {
            if (mp != null) {
                mp.setOnBufferingUpdateListener(mMediaPlayerService);
                mp.setOnErrorListener(mMediaPlayerService);
                mp.setOnCompletionListener(mMediaPlayerService);
                mp.setOnInfoListener(mMediaPlayerService);
                mp.setOnPreparedListener(mMediaPlayerService);
                mp.setOnSeekCompleteListener(mMediaPlayerService);
            }
        }
        
        private void unregisterListeners(MediaPlayer mp) {
        }
    };
    
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only the id is passed on; percent is dropped.
        int id = getKeyFromMap(mp);
        if (-1 != id) {
            MediaPlayerManager.GetMediaPlayerManager().mediaPlayerBufferingUpdate(id);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are consumed without being passed on.
        return true;
    }

    /**
     * Also called directly by the stub with 0, 0 when a player throws IllegalStateException.
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int id = getKeyFromMap(mp);
        if (-1 != id) {
            MediaPlayerManager.GetMediaPlayerManager().mediaPlayerError(id);
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int id = getKeyFromMap(mp);
        if (-1 != id) {
            MediaPlayerManager.GetMediaPlayerManager().mediaPlayerCompletion(id);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int id = getKeyFromMap(mp);
        if (-1 != id) {
            MediaPlayerManager.GetMediaPlayerManager().mediaPlayerPrepared(id);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int id = getKeyFromMap(mp);
        if (-1 != id) {
            MediaPlayerManager.GetMediaPlayerManager().mediaPlayerSeekComplete(id);
        }
    }

    private void externalPause() {
        // Loops over the ids present at the time of the call. The manager decides what pausing
        // means for each id.
        Set<Integer> set = mMediaPlayers.keySet();
        for (int id : set) {
            MediaPlayerManager.GetMediaPlayerManager().externalPause(id);
        }
    }

    private void externalResume() {
        Set<Integer> set = mMediaPlayers.keySet();
        for (int id : set) {
            MediaPlayerManager.GetMediaPlayerManager().externalResume(id);
        }
    }

    class MediaPlayerPhoneStateListener extends PhoneStateListener {
        protected static final String TAG = "MediaPlayerPhoneStateListener";
        protected TelephonyManager mTelephonyMgr=null;
        public void register() {
            // The TELEPHONY_SERVICE manager comes from PI's context. LISTEN_CALL_STATE makes it
            // deliver onCallStateChanged.
            mTelephonyMgr = (TelephonyManager)PI.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        }

        public void unregister() {
        	// Guards against unregister running before register has set the manager.
        	if(mTelephonyMgr!=null){
        		mTelephonyMgr.listen(this, PhoneStateListener.LISTEN_NONE);
        	}
        }
        // Pauses all players while the phone rings and resumes them once the call state is idle again.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                externalResume();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                externalPause();
                break;
            // OFFHOOK lands here, so an answered call leaves players paused until the state
            // returns to IDLE.
            default:
                break;
            }
        }

    }
}
