/*
 * Plays audio files through MediaPlayer instances, with one shared instance made lazily. start
 * takes the next id under the object lock and returns it at once. Creating, preparing and starting
 * the player are posted to the view's thread, and the input file is deleted once playback starts.
 * stop and stopAll are posted to the same thread, so they run after any start posted before them.
 * The players map is guarded by its own lock.
 */
package com.opera;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class OperaPlayer {
  public static final String TAG = "OperaPlayer";
  private static OperaPlayer instance = null;
  /**
   * Pre-incremented in start, so the first id is 1. Ids are not reused.
   */
  int autoIncrementID = 0;
  boolean started = false;
  /**
   * start clears it, and the posted task writes it later. Right after start returns, it only
   * reflects a task that has already run.
   */
  boolean startSuccessed = false;

  // View used to post the player work to the UI thread.
  OperaView m_view;

  final Object playStartLock = new Object ();

  HashMap<Integer, MediaPlayer> players = null;

  public
  OperaPlayer () {
    Log.d (TAG, "Create OperaPlayer");
    players = new HashMap<Integer, MediaPlayer> ();
    // Taken once, when the shared instance is made. Every later post goes to that view.
    m_view = Bream.getView();
  }

  public static synchronized OperaPlayer
  getInstance () {
    if (instance == null) {
      instance = new OperaPlayer ();
    }
    return instance;
  }

  synchronized int
  start (final String filepath, final int loopnumber, final String filetype) {
    Log.d (TAG, "filepath:"+filepath+" loopnumber:"+loopnumber);
    startSuccessed = false;

    autoIncrementID++;
    final int playerId = autoIncrementID;
    m_view.post (new Runnable () {
      public void run () {
        MediaPlayer p = null;
        int n = 3;
        while ( n-- > 0) {
          p = new MediaPlayer ();
          if ( p != null ) break;
        }

        startSuccessed = true;
        if ( p == null ) {
          startSuccessed = false;
        } else {
          FileInputStream fis = null;
          try {
            File file = new File( filepath);
            fis = new FileInputStream( file);
            // prepare runs synchronously on the posted thread. A failure releases the player and
            // marks the start as failed.
            p.setDataSource( fis.getFD());
            p.prepare ();
          } catch ( IllegalStateException e ) {
            Log.d(TAG, e.getMessage ());
            e.printStackTrace();
            p.release ();
            startSuccessed = false;
          } catch ( IOException e ) {
            Log.d(TAG, e.getMessage ());
            e.printStackTrace();
            p.release ();
            startSuccessed = false;
          } finally {
            // The player keeps its own copy of the descriptor.
            if ( fis != null ) {
              try {
                fis.close ();
              } catch ( IOException e ) {
                // nothing more to release
              }
            }
          }
        }

        // Looping is done by hand. With loopnumber 3, the first play is followed by two restarts,
        // then stop(id). With 1 or less, no listener is set and the player stays in players until
        // stop or stopAll.
        if ( startSuccessed ) {
          p.setLooping (false);
          p.start ();
          // Runs after setDataSource and prepare, so playback does not depend on the file path
          // still existing.
          new File( filepath).delete ();
          // players is guarded by its own lock in every access.
          synchronized (players) {
            players.put (playerId, p);
          }
          if ( loopnumber > 1 ) {
            p.setOnCompletionListener (new MediaPlayer.OnCompletionListener () {
              int loop_times = loopnumber;
              int id = playerId;
              @Override
                public void onCompletion(MediaPlayer mp) {
                loop_times--;
                if ( loop_times > 0 ) {
                  mp.start ();
                } else {
                  stop (id);
                }
              }
            });
          }
        } 
      }
    });
    // start is synchronized, so this is the same value as playerId.
    return autoIncrementID;
  }

  void
  stop (final int id) {
    m_view.post (new Runnable () {
      int _id = id;
      public void run () {
        synchronized ( players ) {
          MediaPlayer p = players.get (_id);
          Log.d(TAG, _id + " stop");
          // An unknown or already stopped id is only logged.
          if ( p != null ) {
            p.stop ();
            p.release ();
            players.remove (_id);
          } else {
            Log.d(TAG, _id + " no exists");
          } 
        }
      }
    });
  }

  void
  stopAll () {
    m_view.post (new Runnable () {
      public void run () {
        synchronized ( players ) {
          Log.d(TAG, "stopAll");
          Set<Integer> ids = players.keySet ();
          // Stops and releases every player, then clears the map once the loop ends, so the map
          // isn't changed while it is being walked.
          for (Integer id : ids ) {
            MediaPlayer p = players.get (id);
            p.stop ();
            p.release ();
          }
          players.clear ();
        }
      }
    });
  }
}
