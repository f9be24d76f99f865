package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opera.stubs.ShadowBreamNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperaStartTest {
    private AppRun run;

    @After
    public void exit() {
        if (run != null) run.stop();
    }

    /** J1: hidden start, splash, engine up, splash closed, window raised, page painted. */
    @Test
    public void startsHiddenShowsSplashThenRaisesThePaintedPage() {
        run = AppRun.start(AppRun.launcher());
        assertTrue(run.splashShown);
        assertTrue(run.splashClosed);
        assertTrue(run.opera.get().isInitialized());
        assertTrue(ShadowBreamNative.shown);
        assertFalse(ShadowBreamNative.minimized);
        assertEquals(1, ShadowBreamNative.history.size());
        assertEquals(null, ShadowBreamNative.currentUrl());
        assertTrue(ShadowBreamNative.bitmap.getWidth() > 0);
    }
}
