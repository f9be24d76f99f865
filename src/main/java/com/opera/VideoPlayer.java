/*
 * Plays a video URI in a VideoView with media controls and reports the outcome by broadcast.
 * onNewIntent takes the URI from the intent data and an int handle from the AndroidMediaPlayer
 * extra, and playback starts once the player is prepared. Completion sets result to 1 and an error
 * sets it to 0, each finishing the activity, and every onPause broadcasts
 * com.opera.VideoPlayer.status with the current result and handle.
 */
package com.opera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener,
                                                     MediaPlayer.OnCompletionListener,
                                                     MediaPlayer.OnErrorListener,
                                                     Thread.UncaughtExceptionHandler {
    private VideoView mVideoView;
    /**
     * 1 after a URI is accepted or playback completes, 0 after an error or uncaught exception;
     * stays at its default 0 when no URI was ever set.
     */
    private int       result;
    private int       nativeMediaPlayerPtr;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
        mVideoView = (VideoView)findViewById(R.id.surface_view);
	mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
	Intent i = getIntent();
	if (i != null)
	    onNewIntent(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without a URI, the previous result and handle are kept, so the next pause reports them
        // unchanged.
        if (intent.getDataString() == null) {
            android.util.Log.d("OPERA", "No video URL set");
            return;
        }
        result = 1;
        nativeMediaPlayerPtr = intent.getIntExtra("AndroidMediaPlayer", 0);
        mVideoView.setVideoURI(intent.getData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent i = new Intent( "com.opera.VideoPlayer.status" );
        i.putExtra("result", result);
        i.putExtra("AndroidMediaPlayer", nativeMediaPlayerPtr);
        sendBroadcast( i );
    }

    public void onPrepared(MediaPlayer mp) {
        mVideoView.requestFocus();
        mVideoView.start();
    }

    public void onCompletion(MediaPlayer mp) {
         result = 1;
         finish();
    }

     public boolean onError(MediaPlayer mp, int what, int extra) {
         android.util.Log.w("VideoPlayer", "video error");
         result = 0;
         finish();
         // Returning true marks the error as handled, so VideoView does not go on to its own error
         // reporting.
         return true;
     }

     public void uncaughtException(Thread thread, Throwable ex) {
         android.util.Log.e("VideoPlayer", "exception caught: " + ex.getMessage());
         result = 0;
         finish();
     }
 }
