/*
 * Keeps a static list of loaded SDK4 players and holds one media-eject broadcast receiver
 * registered while that list is not empty. register adds a player and registers the receiver when
 * the list goes from empty to one entry. unregister removes a player and unregisters the receiver
 * once the list is empty. On an eject, the receiver stops every listed player, and each stop calls
 * unregister.
 */
package com.opera.pi.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.opera.pi.PI;

import java.util.List;
import java.util.Vector;

public abstract class MultimediaPlayerBaseSDK4 extends MultimediaPlayer {

    /**
     * Static, so all instances share it. It is a Vector, so each single operation is synchronized.
     */
    private static List<MultimediaPlayerSDK4> mMediaPlayers = new Vector<MultimediaPlayerSDK4>();
    
    class MultimediaPlayerBroadcastReciver extends BroadcastReceiver {
        MultimediaPlayerSDK4 mMultimediaPlayer;
                
        public MultimediaPlayerBroadcastReciver(MultimediaPlayerSDK4 mediaPlayer) {
            mMultimediaPlayer = mediaPlayer;
        }
        
        /**
         * The loop runs over a copy from toArray because each player's stop calls unregister,
         * which removes it from the list during the loop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a file-scheme media eject, every registered player is stopped.
            for (MultimediaPlayerSDK4 player : mMediaPlayers.toArray(new MultimediaPlayerSDK4[0])) {
                player.stop();
            }
        }        
    }
    
    /**
     * Each player builds its own receiver, but only the receiver of the player that makes the list
     * non-empty is registered.
     */
    MultimediaPlayerBroadcastReciver mBroadcastReciver;
    // The receiver that register registered, so that unregister removes that same one.
    private static BroadcastReceiver mRegisteredReciver;
  
    public void register(MultimediaPlayerSDK4 mediaPlayer) {
        // A player loaded again is already listed.
        if (mMediaPlayers.contains(mediaPlayer)) {
            return;
        }
        mMediaPlayers.add(mediaPlayer);
        // A size of 1 right after add means the list was empty.
        if (1 == mMediaPlayers.size()) {            
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // A filter with no data scheme matches only intents without data. Eject intents carry
            // a file URI, so the scheme is needed for a match.
            filter.addDataScheme("file");
            mRegisteredReciver = mBroadcastReciver;
            PI.getContext().registerReceiver(mRegisteredReciver, filter);
        }
    }
    
    public void unregister(MultimediaPlayerSDK4 mediaPlayer) {
        // An empty list means no receiver is registered, and unregisterReceiver would throw
        // IllegalArgumentException.
        if(0 == mMediaPlayers.size()){
            return;
        }
        // Removing a player that is not listed leaves the size unchanged.
        mMediaPlayers.remove(mediaPlayer);
        if (0 == mMediaPlayers.size()) {
            PI.getContext().unregisterReceiver(mRegisteredReciver);
        }
    }   

}
