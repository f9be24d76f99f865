/*
 * Static helpers for native code. Each one posts its work to Bream's handler and starts an
 * activity from Bream's current activity. openUrl opens a URL in any app that handles viewing it.
 * playVideo registers a one-shot status receiver, launches VideoPlayer with the player id, and
 * passes that player's result to native code.
 */
package com.opera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class OperaActivities {
  public static void openUrl (final String url) {
    Bream.getHandler().post(new Runnable() {
      @Override
      public void run() {
        Activity a = Bream.getActivity();
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // A new task is requested, so the viewer opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(intent);
      }
    });
  }

  public static void playVideo(final String url, final int mediaPlayerPtr) {
    Bream.getHandler().post(new Runnable() {
      @Override
      public void run() {
        final BroadcastReceiver br = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Only the status of this call's player counts. Unregisters on the first one, so each
            // playVideo call gets one result.
            if (intent.getIntExtra("AndroidMediaPlayer", 0) != mediaPlayerPtr)
              return;
            context.unregisterReceiver(this);
            notifyMediaPlayerListener(intent.getIntExtra("AndroidMediaPlayer", 0), intent.getIntExtra("result", 0));
          }
        };

        Activity a = Bream.getActivity();
        // If registering or starting throws, the receiver is unregistered and the exception
        // printed. No status is then reported to native code for this player.
        try {
          IntentFilter ifilter = new IntentFilter();
          ifilter.addAction("com.opera.VideoPlayer.status");
          a.registerReceiver(br, ifilter);
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), a, VideoPlayer.class);
          intent.putExtra("AndroidMediaPlayer", mediaPlayerPtr);
          a.startActivity(intent);
        } catch (Exception e) {
          a.unregisterReceiver(br);
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Called from the receiver with the player id and result extras. Both default to 0 when missing.
   */
  protected static native void notifyMediaPlayerListener(int mediaPlayerId, int result);
}
