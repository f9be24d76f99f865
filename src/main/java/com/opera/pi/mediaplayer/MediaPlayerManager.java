/*
 * Singleton client that binds to MediaPlayerService and forwards player commands, keyed by player
 * id, through the IMediaPlayerService binder. Commands work only once the bind has connected.
 * Before that, after a disconnect, or after deinitialize, each command returns false or 0 or does
 * nothing, and a RemoteException is printed and handled the same way. createPlayer maps the id
 * issued by the service to its MultimediaPlayer, so the callback methods can find that player and
 * move its STATE. release removes the mapping whether or not the service is reachable.
 */
package com.opera.pi.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.opera.pi.PI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaPlayerManager {

    /**
     * Created at class load, so GetMediaPlayerManager normally returns this object.
     */
    private static MediaPlayerManager mMediaPlayerManager = new MediaPlayerManager();
    private IMediaPlayerService mMediaPlayerService;

    static final String TAG = "MediaPlayerManager";

    /**
     * Ids come from the service; they are added only by createPlayer and removed by release.
     */
    private Map<Integer, MultimediaPlayer> mMediaPlayers = new HashMap<Integer, MultimediaPlayer>()
    {
		// containsValue compares with equals while the loop compares with ==, so a player that is
		// equal to a stored one but not the same object gives -1. Otherwise the first matching id
		// found in key-set order is returned.
		Integer getKey(MultimediaPlayer mp)
		{
			if (containsValue(mp))
			{
				Set<Integer> keys = keySet();
				for (Integer i :  keys)
				{
					if(mp == get(i))
						return i;
				}
			}
			return -1;
		}
    };

    private ServiceConnection mMediaPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Only the first binder is kept. A later connect is ignored until a disconnect or
            // deinitialize clears the field.
            if (mMediaPlayerService == null) {
                mMediaPlayerService = IMediaPlayerService.Stub.asInterface(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // From here every command falls back to its default until a new connect sets the field
            // again.
            mMediaPlayerService = null;
        }
    };



    private MediaPlayerManager() {
    }

    /**
    * Gets the shared instance of MediaPlayerManager
    * @return  instance of MediaPlayerManager
    */
    public static MediaPlayerManager GetMediaPlayerManager() {
        if (null == mMediaPlayerManager) {
            mMediaPlayerManager = new MediaPlayerManager();
        }
        return mMediaPlayerManager;
    }

    public int createPlayer(MultimediaPlayer mp){
        // -1 stands for failure: no service, a RemoteException, or -1 from the service itself. In
        // these cases mp is not registered, so no callbacks reach it.
        int tmpId = -1;
        if (null != mMediaPlayerService) {
            try {
                tmpId = mMediaPlayerService.createPlayer();
                if (-1 != tmpId) {
                	mMediaPlayers.put(tmpId, mp);
                }                    
                
            } catch (RemoteException ex) {
                ex.printStackTrace();
                tmpId = -1;
            }
        }
        return tmpId;
    }

    public boolean initialize() {
        // Binding is asynchronous and BIND_AUTO_CREATE starts the service if needed. true is
        // returned before onServiceConnected, so commands issued right after this may still get
        // defaults.
        PI.getContext().bindService(
                new Intent(PI.getContext(), MediaPlayerService.class), mMediaPlayerServiceConnection,
                Context.BIND_AUTO_CREATE);
        return true;
    }

    public boolean deinitialize() {
        // unbindService does not call onServiceDisconnected, so the binder is cleared here. This
        // needs a prior initialize, because unbinding a connection that was never bound throws
        // IllegalArgumentException.
        PI.getContext().unbindService(mMediaPlayerServiceConnection);
        mMediaPlayerService = null;
        return true;
    }

    public boolean play(int playerId){
        // false covers a service refusal, a missing service and a remote failure, so callers
        // cannot tell these apart. The same holds for the other boolean commands.
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.play(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public boolean pause(int playerId){
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.pause(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public void stop(int playerId){
        if (null != mMediaPlayerService){
            try {
                mMediaPlayerService.stop(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public double getPosition(int playerId){
        // 0 is returned when there is no service or on a remote failure, which looks the same as a
        // real position of 0. getDuration behaves the same way.
        double tmpRet = 0;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.getPosition(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public void setPosition(int playerId, double position){
        if (null != mMediaPlayerService){
            try {
                mMediaPlayerService.setPosition(playerId, position);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public double getDuration(int playerId){
        double tmpRet = 0;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.getDuration(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public void setPlaybackRate(int playerId, double playbackRate){
        if (null != mMediaPlayerService){
            try {
                mMediaPlayerService.setPlaybackRate(playerId, playbackRate);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void setVolume(int playerId, double volume){
        if (null != mMediaPlayerService){
            try {
                mMediaPlayerService.setVolume(playerId, volume);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public boolean load(int playerId, String source){
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.load(playerId, source);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public boolean setUrl(int playerId, String source){
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.setUrl(playerId, source);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public boolean release(int playerId){
        boolean tmpRet = false;
        // The mapping is dropped before the remote call, so callbacks for this id stop reaching
        // the player even if the service release fails or is unreachable.
        mMediaPlayers.remove(playerId);
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.release(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public boolean prepare(int playerId){
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.prepare(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }
    
    public boolean prepareAsync(int playerId){
        boolean tmpRet = false;
        if (null != mMediaPlayerService){
            try {
                tmpRet = mMediaPlayerService.prepareAsync(playerId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return tmpRet;
    }

    public void mediaPlayerBufferingUpdate(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        if (mp != null) {
            mp.mediaPlayerBufferingUpdate();
        }
    }
    
    public void mediaPlayerSeekComplete(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        if (mp != null) {
            mp.mediaPlayerSeekComplete();
        }
    }
    
    public void mediaPlayerPrepared(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        // A prepared callback does not touch a STARTED player, so it can't push a playing player
        // back to PREPARED.
        if ((mp != null) && (mp.getState() != STATE.STARTED)) {
            mp.setState(STATE.PREPARED);
            mp.mediaPlayerPrepared();
       }
    }

    public void mediaPlayerError(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        if (mp != null) {
            // The player's hook runs before the state changes, so during the hook it still sees
            // its previous state. Completion follows the same order.
            mp.mediaPlayerError();
            mp.setState(STATE.ERROR);
        }
    }

    public void mediaPlayerCompletion(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        if (mp != null) {
            mp.mediaPlayerCompletion();
            mp.setState(STATE.PLAYBACKCOMPLETED);
        }
    }

    public void externalPause(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        // Only a STARTED player is paused. The result of pause is not checked, so the state
        // becomes EX_PAUSED and the previous state STARTED either way.
        if ((mp != null) && (mp.getState() == STATE.STARTED)) {
            pause(playerId);
            mp.setState(STATE.EX_PAUSED);
            mp.setPreviousState(STATE.STARTED);
        }
    }

    public void externalResume(int playerId) {
        MultimediaPlayer mp = mMediaPlayers.get(playerId);
        if ((mp != null) && 
           (mp.getPreviousState() == STATE.STARTED) && 
           (mp.getState() == STATE.EX_PAUSED)) {
            // This resumes only a player paused by externalPause. A successful play makes the
            // state STARTED, and the previous state becomes EX_PAUSED, so a second
            // externalResume does nothing.
            if (play(playerId)) {
                mp.setState(STATE.STARTED);
            }
            // This runs even when play fails. The player then stays EX_PAUSED with previous state
            // EX_PAUSED, and later externalResume calls do nothing.
            mp.setPreviousState(STATE.EX_PAUSED);
        }
    }
    
}
