/*
 * Robolectric tests of the BreamNative calls the engine makes into the Java side, each against a
 * freshly started app from AppRun. Links, documents and videos that leave the app are caught in
 * the activity queue as choosers or player starts. Sounds run on shadowed MediaPlayers whose
 * simulated time advances as the main looper idles. Device queries are answered from shadowed
 * system services that each test configures, and ShadowBreamNative and ShadowOperaActivities
 * record what comes back to the engine.
 */
package com.opera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.VideoView;

import com.opera.app.BasicDeviceInfo;
import com.opera.stubs.ShadowOperaActivities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The screen size and density here fix the display values that queriesAnswerFromTheDevice expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class BreamNativeTest {
    private AppRun run;

    @Before
    public void start() {
        // Every test starts from a reset process with the engine up and painted, and exit shuts it
        // down again.
        run = AppRun.start(AppRun.launcher());
    }

    @After
    public void exit() {
        run.stop();
    }

    /** The intent a chooser was started with. */
    private static Intent chosen() {
        // Takes the chooser straight from the application's queue, before any run.until could move
        // it into run.started; the intent wrapped inside it is the one under test.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The activity a browsable link goes to: the phone's dialer takes tel links from pages. */
    private static String opens(Intent link) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // The filter takes VIEW with the DEFAULT and BROWSABLE categories on the tel scheme;
        // MATCH_DEFAULT_ONLY below only matches filters that carry DEFAULT.
        IntentFilter tel = new IntentFilter(Intent.ACTION_VIEW);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addCategory(Intent.CATEGORY_BROWSABLE);
        tel.addDataScheme("tel");
        shadowOf(pm).addActivityIfNotPresent(dialer);
        shadowOf(pm).addIntentFilterForActivity(dialer, tel);
        // The link must itself be BROWSABLE, so a match shows the dialer accepts it as a link
        // coming from a page.
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        return pm.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    /** Links the browser hands to other apps, YouTube ids and document types. */
    @Test
    public void unknownProtocolsGoToOtherApps() {
        assertTrue(BreamNative.handleUnknowProtocol("tel:555123"));
        Intent call = chosen();
        assertEquals("tel:555123", call.getDataString());
        assertEquals("com.example.dialer.Dial", opens(call));

        // Recipients in the address part are split on ';' and cc on ','. The trailing empty cc
        // does not erase the two read before it, and subject and body go to their extras.
        assertTrue(BreamNative.handleUnknowProtocol(
                "mailto:a@x.org;b@x.org?cc=c@x.org,d@x.org&bcc=e@x.org&subject=Hi&body=Text&cc="));
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org", "d@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"e@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The query is taken out of the data, leaving sms:555, and body becomes the sms_body
        // extra.
        assertTrue(BreamNative.handleUnknowProtocol("sms:555?body=Hello"));
        Intent sms = chosen();
        assertEquals("sms:555", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        // The WTAI make-call form becomes a tel link for the number after ';'.
        assertTrue(BreamNative.handleUnknowProtocol("wtai://wp/mc;555"));
        call = chosen();
        assertEquals("tel:555", call.getDataString());
        assertEquals("com.example.dialer.Dial", opens(call));

        // All three are rejected: a link with no scheme, a tel link with no number, and an
        // unhandled scheme.
        assertFalse(BreamNative.handleUnknowProtocol("example.com"));
        assertFalse(BreamNative.handleUnknowProtocol("tel:"));
        assertFalse(BreamNative.handleUnknowProtocol("gopher:x"));

        // The id is taken from v and stops at '&'; only the start of the data is pinned.
        BreamNative.openYoutube("http://www.youtube.com/watch?v=abc123&t=5#x");
        assertTrue(chosen().getDataString().startsWith("vnd.youtube:abc123?"));

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The MIME type from the pdf extension wins over the text/plain passed in, and the path
        // becomes a file: URI.
        BreamNative.openDocument("/sdcard/a.pdf", "text/plain");
        Intent doc = chosen();
        assertEquals("file:///sdcard/a.pdf", doc.getDataString());
        assertEquals("application/pdf", doc.getType());
        // Without an extension there is no type name.
        assertNull(BreamNative.getFileTypeName("/sdcard/notes"));
    }

    /** The player's status comes back to the engine with the result and the player pointer. */
    @Test
    public void videoResultReachesTheEngine() {
        for (int ptr : new int[] {42, 43}) {
            OperaActivities.playVideo("http://example.com/v.mp4", ptr);
            // AppRun starts only the splash and Opera itself, so the player start waits in
            // run.started.
            run.until(() -> !run.started.isEmpty(), "the player started");
            Intent intent = run.started.remove(0);
            assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
            // The player is built by hand from the intent the app sent.
            ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
            VideoView video = player.get().findViewById(R.id.surface_view);
            if (ptr == 42) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            } else {
                shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            // Either outcome finishes the player, and its report is awaited only after pause, stop
            // and destroy.
            assertTrue(player.get().isFinishing());
            player.pause().stop().destroy();
            // ptr - 41 is 1 after the first round and 2 after the second, so each round waits for
            // its own report.
            run.until(() -> ShadowOperaActivities.notified.size() == ptr - 41, "the status");
        }
        // Each entry pairs the pointer with its status: completion gave 1 and the error gave 0.
        assertEquals("[[42, 1], [43, 0]]", Arrays.deepToString(ShadowOperaActivities.notified.toArray()));
    }

    private static String sound(String name) throws IOException {
        // The content does not matter to the shadowed player, which takes its duration from the
        // media info provider.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f.getPath();
    }

    /** Sounds play (looping by hand), stop one by one and all at once. */
    @Test
    public void soundsPlayLoopAndStop() throws IOException {
        // Every source lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String twice = sound("twice.wav");
        // The second argument is the number of plays: twice.wav plays 2 times and the others play
        // once.
        int a = BreamNative.playSound(twice, 2, "audio/wav");
        int b = BreamNative.playSound(sound("b.wav"), 1, "audio/wav");
        int c = BreamNative.playSound(sound("c.wav"), 1, "audio/wav");
        // A missing file still gets an id back, but no player is kept for it.
        int missing = BreamNative.playSound("/nowhere/d.wav", 1, "audio/wav");
        // The map is keyed by the ids returned above.
        run.until(() -> OperaPlayer.getInstance().players.size() == 3, "three players");
        Map<Integer, MediaPlayer> ps = OperaPlayer.getInstance().players;
        assertFalse(ps.containsKey(missing));
        MediaPlayer pa = ps.get(a), pb = ps.get(b), pc = ps.get(c);
        // twice.wav is expected to be gone once its player has opened it.
        assertFalse(new File(twice).exists());
        // The players read through their own descriptors; the app keeps none open on the files.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(new File(twice).getParent()));
            } catch (NoSuchFileException closedMeanwhile) {
            }
        }

        // The device plays each sound for a second: the first is started again once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms, a's first play has ended and it has been started again, while b has
        // completed.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(pa).getState());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(pb).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the second 1000 ms, a has finished both plays and has been released and removed
        // from the map.
        run.until(() -> !ps.containsKey(a), "the second play ended");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pa).getState());

        // b has already completed, yet stopSound still releases it and removes its entry.
        BreamNative.stopSound(b);
        run.until(() -> !ps.containsKey(b), "b stopped");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pb).getState());
        // Releases whatever is left, which here is c.
        BreamNative.stopAllSound();
        run.until(ps::isEmpty, "all stopped");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pc).getState());
    }

    /** Clipboard, network, system language, memory, display and status bar as the engine asks. */
    @Test
    public void queriesAnswerFromTheDevice() {
        BreamNative.clipboardPutData("copied");
        assertTrue(BreamNative.clipboardHasData());
        assertEquals("copied", BreamNative.clipboardGetData());
        // After null is put, the clipboard reads as an empty string, not null.
        BreamNative.clipboardPutData(null);
        assertEquals("", BreamNative.clipboardGetData());

        Locale was = Locale.getDefault();
        try {
            // Each case is language, country and expected result. Chinese keeps its region, es-MX
            // gives es-ES, en-GB gives en-US, nn comes back without a region, and fi gives en-US.
            String[][] cases = {{"zh", "TW", "zh-TW"}, {"zh", "CN", "zh-CN"}, {"es", "MX", "es-ES"},
                    {"en", "GB", "en-US"}, {"nn", "NO", "nn"}, {"fi", "FI", "en-US"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2], BreamNative.getSystemLanguage());
            }
        } finally {
            // The default locale is shared JVM state, so it is restored even when an assertion
            // fails.
            Locale.setDefault(was);
        }

        ActivityManager am = (ActivityManager) run.opera.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 300 MiB plus half a MiB is 315,097,088 bytes; getFreeMemory reports 300, so the half MiB
        // is dropped, not rounded up.
        mi.availMem = 300L * 0x100000 + 0x80000;
        shadowOf(am).setMemoryInfo(mi);
        assertEquals(300, BreamNative.getFreeMemory());
        assertEquals(600, BreamNative.getTotalMemory());

        // A wifi-only tablet: no mobile network at all.
        ConnectivityManager cm = (ConnectivityManager) run.opera.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Availability holds even though the mobile network entry is absent.
        assertTrue(BreamNative.networkIsAvailable());

        DisplayMetrics dm = run.opera.get().getResources().getDisplayMetrics();
        // 360 dp at the hdpi density of 1.5 gives 540 px, and hdpi is 240 dpi. The height is
        // checked against the metrics rather than a fixed number.
        assertEquals(540, BreamNative.getDisplayWidth());
        assertEquals(dm.heightPixels, BreamNative.getDisplayHeight());
        assertEquals(240, BasicDeviceInfo.getDisplayPPI());
        assertEquals(0, BreamNative.getStatusBarHeight());
    }
}
