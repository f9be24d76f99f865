/*
 * Tests MultimediaPlayer against MediaPlayerService over the IMediaPlayerService binder, with
 * MediaPlayerManager routing callbacks to players by id. setUp clears the manager and player
 * statics, binds the service by hand so MultimediaPlayer.initialize connects to it, and registers
 * a song file for ShadowMediaPlayer. Playback positions advance only as the main looper is idled.
 * ShadowMultimediaPlayer.events lists the callbacks each player received. Player ids start at 1 in
 * every test.
 */
package com.opera.pi.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.opera.pi.Device;
import com.opera.stubs.ShadowMultimediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MultimediaPlayerTest {
    private Application app;
    private IMediaPlayerService service;
    private ServiceController<MediaPlayerService> controller;
    private String song;

    /** The engine starts the player API; the system binds MediaPlayerService. */
    @Before
    public void setUp() throws Exception {
        // Both statics outlive a test, so they are reset to get a new manager and an empty player
        // list.
        ReflectionHelpers.setStaticField(MediaPlayerManager.class, "mMediaPlayerManager", null);
        ReflectionHelpers.<Vector<?>>getStaticField(MultimediaPlayerBaseSDK4.class, "mMediaPlayers").clear();
        app = Device.startApp().getApplication();
        Intent bind = new Intent(app, MediaPlayerService.class);
        // The service is only created and its binder registered, so bindService from the app
        // returns this binder.
        controller = Robolectric.buildService(MediaPlayerService.class, bind).create();
        IBinder binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
        service = IMediaPlayerService.Stub.asInterface(binder);
        MultimediaPlayer.initialize();
        Device.idle();

        File file = new File(app.getFilesDir(), "song.ogg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        song = file.getPath();
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay, so getDuration
        // reads 5.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Moves the clock so ShadowMediaPlayer advances the playing position by ms.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsThroughTheServicePausesForACallAndReleasesOnStop() throws Exception {
        MultimediaPlayer player = MultimediaPlayer.createInstance();
        assertTrue(player.load("file://" + song));
        assertEquals(5.0, player.getDuration(), 0.0);
        assertTrue(player.play());
        play(1500);
        // 1500 ms of play gives 1.5 s; 1000 ms while paused keeps 1.5; seeking to 3.0 then 500 ms
        // of play gives 3.5.
        assertEquals(1.5, player.getPosition(), 0.01);
        assertTrue(player.pause());
        play(1000);
        assertEquals(1.5, player.getPosition(), 0.01);
        player.setPosition(3.0);
        assertTrue(player.play());
        play(500);
        assertEquals(3.5, player.getPosition(), 0.01);
        // setPosition adds seekComplete; play and pause add no event.
        assertEquals(Arrays.asList("prepared", "seekComplete"), ShadowMultimediaPlayer.events(player));

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
        // A ringing call moves the player to EX_PAUSED, and the idle call state resumes it: 3.5
        // plus 500 ms gives 4.0.
        assertEquals(STATE.EX_PAUSED, player.getState());
        play(1000);
        assertEquals(3.5, player.getPosition(), 0.01);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        play(500);
        assertEquals(4.0, player.getPosition(), 0.01);
        assertTrue(player.pause());

        player.stop();
        // stop adds completion, and the service no longer plays id 1.
        assertEquals(Arrays.asList("prepared", "seekComplete", "completion"), ShadowMultimediaPlayer.events(player));
        assertFalse(service.play(1));
        // The manager forgets the released player: a late callback for its id reaches nobody.
        MediaPlayerManager.GetMediaPlayerManager().mediaPlayerError(1);
        assertEquals(3, ShadowMultimediaPlayer.events(player).size());
    }

    @Test
    public void playerAndManagerStateRules() throws Exception {
        MultimediaPlayer player = MultimediaPlayer.createInstance();
        MediaPlayerManager manager = MediaPlayerManager.GetMediaPlayerManager();
        // Before a load, play fails and duration is 0.0; loading a missing file fails and the
        // state stays IDLE.
        assertFalse(player.play());
        assertEquals(0.0, player.getDuration(), 0.0);
        assertFalse(player.load("file:///no/such/file"));
        assertEquals(STATE.IDLE, player.getState());

        // An external pause touches only a started player, and one resume undoes it once.
        assertTrue(player.load(song));
        manager.externalPause(1);
        assertEquals(STATE.PREPARED, player.getState());
        player.play();
        manager.externalPause(1);
        manager.externalResume(1);
        assertEquals(STATE.STARTED, player.getState());
        // The resume puts back STARTED and leaves EX_PAUSED recorded as the previous state.
        assertEquals(STATE.EX_PAUSED, player.getPreviousState());
        assertTrue(player.pause());
        manager.externalResume(1);
        assertEquals(STATE.PAUSED, player.getState());

        // A late prepared notice does not undo playback; error and completion set their states.
        player.play();
        manager.mediaPlayerPrepared(1);
        assertEquals(STATE.STARTED, player.getState());
        manager.mediaPlayerError(1);
        assertEquals(STATE.ERROR, player.getState());
        // After an error the position reads 0.0.
        assertEquals(0.0, player.getPosition(), 0.0);
        manager.mediaPlayerCompletion(1);
        assertEquals(STATE.PLAYBACKCOMPLETED, player.getState());
        // A buffering update adds no event to the list.
        manager.mediaPlayerBufferingUpdate(42);
        assertEquals(Arrays.asList("prepared", "error", "completion"), ShadowMultimediaPlayer.events(player));

        // A media eject stops every loaded player once, through the one receiver registered.
        MultimediaPlayer second = MultimediaPlayer.createInstance();
        assertTrue(second.load(song));
        // Loading the same player twice must still leave a single eject receiver, so the eject
        // stops it only once.
        assertTrue(second.load(song));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(app.getFilesDir())));
        Device.idle();
        // The eject adds one more event, a fourth, to the first player, and both ids are released
        // in the service.
        assertEquals(4, ShadowMultimediaPlayer.events(player).size());
        assertEquals(1, Collections.frequency(ShadowMultimediaPlayer.events(second), "completion"));
        assertFalse(service.play(1));
        assertFalse(service.play(2));
    }

    @Test
    public void destroyedServiceReleasesItsPlayersAndStopsListeningToCalls() throws Exception {
        MultimediaPlayer player = MultimediaPlayer.createInstance();
        assertTrue(player.load(song));
        // Takes the service's own MediaPlayer for id 1 before destroying the service.
        MediaPlayer mp = ReflectionHelpers.<Map<Integer, MediaPlayer>>getField(controller.get(), "mMediaPlayers").get(1);
        controller.destroy();
        Device.idle();
        // Destroy releases that player to END, drops id 1, and unregisters the call-state
        // listener, leaving none for LISTEN_CALL_STATE.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertFalse(service.play(1));
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
                "getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertFalse(listeners.iterator().hasNext());
    }
}
