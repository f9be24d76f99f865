/*
 * Robolectric tests that feed touch, trackball, key and text input to the engine's views and read
 * what ShadowBreamNative recorded on the native side. Each test starts the app through AppRun and
 * shuts it down in exit. The text box test drives both the URL box and the plain box, through taps
 * on the page and through BreamNative calls.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.opera.stubs.ShadowBreamNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private AppRun run;

    @After
    public void exit() {
        // run stays null when AppRun.start failed, so there is nothing to stop.
        if (run != null) run.stop();
    }

    /**
     * Turns the recorded int arrays into text such as [[0, 10, 100]] so they can be compared in
     * one assertion.
     */
    private static String events(List<int[]> list) {
        return Arrays.deepToString(list.toArray());
    }

    /** Touch (small moves dropped, release at the last point), trackball and the key map. */
    @Test
    public void touchTrackballAndKeysReachTheEngine() {
        run = AppRun.start(AppRun.launcher());
        View view = run.opera.get().findViewById(R.id.my_view);
        long t = SystemClock.uptimeMillis();
        // Each recorded entry is action, x and y, numbered as in MotionEvent: 0 down, 2 move, 1
        // up.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // A move of 0.6 and 0.4 px from the down point is not passed on.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10.6f, 100.4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 120, 0));
        // The release at (30.3, 120.2) is reported at (30, 120), the last point the engine was
        // sent.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30.3f, 120.2f, 0));
        assertEquals("[[0, 10, 100], [2, 30, 120], [1, 30, 120]]", events(ShadowBreamNative.pointers));

        view.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Only the move is reported, with both axes scaled by 15: 0.2 gives 3 and -0.4 gives -6;
        // down and up add nothing.
        view.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0.2f, -0.4f, 0));
        view.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("[[3, -6]]", events(ShadowBreamNative.movements));

        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK}) {
            // Each of these mapped keys is taken on press.
            assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        }
        // A key without a mapping is not taken on press, but its release still goes through.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The third value is the character where the key has one: 42 for STAR and 97 for the
        // released A. HOME adds no entry.
        assertEquals("[[0, -12, 0], [1, -12, 0], [0, 1, 0], [0, 8, 0], [0, 42, 42], [0, -11, 0], "
                + "[0, -5, 0], [1, 0, 97]]", events(ShadowBreamNative.keys));
    }

    /**
     * The engine's URL box (autocompletion, Enter, Back reverting) and a plain box (input type
     * from constraints, max length, Back committing).
     */
    @Test
    public void textBoxesEditAndReportBack() {
        // The app starts on a page, so the URL box has a current address to show.
        run = AppRun.start(OperaStartTest.view("http://example.com/"));
        // The same point the licence test taps to accept the prompt, so the page itself is shown
        // next.
        run.tap(100, 200);
        run.waitPainted();
        // A tap near the top edge opens the URL box.
        run.tap(100, 10);
        URLEditView url = (URLEditView) run.opera.get().findViewById(R.id.native_input);
        run.until(() -> url.getVisibility() == View.VISIBLE, "the URL box");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, url.getInputType());
        assertEquals("http://example.com/", url.getText().toString());

        url.onCreateInputConnection(new EditorInfo()).commitText("http://e", 1);
        run.until(() -> url.getText().toString().equals("http://example.com/"), "the completion");
        // The 8 typed characters stay unselected, and the completed rest, up to the full length of
        // 19, is selected.
        assertEquals(8, url.getSelectionStart());
        assertEquals(19, url.getSelectionEnd());
        // Enter on release loads the completed address and closes the box.
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        run.until(() -> url.getVisibility() == View.GONE, "the URL box closed");
        // One entry comes from the intent that started the app and one from the Enter.
        assertEquals(Arrays.asList("http://example.com/", "http://example.com/"), ShadowBreamNative.history);

        run.tap(100, 10);
        run.until(() -> url.getVisibility() == View.VISIBLE, "the URL box");
        url.onCreateInputConnection(new EditorInfo()).commitText("typed", 1);
        // Back is consumed before the IME and drops the typed text, so the value is the address
        // again; the finished entry is instance 1 with false.
        assertTrue(url.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://example.com/", BreamNative.textBoxGetValue());
        assertEquals("[[1, false]]", events2());

        BreamNative.textBoxSetInstance(7);
        // NUMERIC with PASSWORD maps to the number class with the password variation bit.
        BreamNative.textBoxSetConstraints(Constraint.NUMERIC | Constraint.PASSWORD);
        BreamNative.textBoxSetMaxLength(4);
        // The value is longer than the max length of 4, so only 1234 is kept.
        BreamNative.textBoxSetValue("123456");
        BreamNative.textBoxShow();
        EditView box = (EditView) run.opera.get().findViewById(R.id.native_input_multiline);
        run.until(() -> box.getVisibility() == View.VISIBLE, "the plain box");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType());
        assertEquals("1234", box.getText().toString());
        // Back on the plain box adds instance 7 with true after the URL box's entry.
        box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[[1, false], [7, true]]", events2());

        // The next box reports no change while it is set up, not even the last box's text.
        ShadowBreamNative.textBoxUpdates.clear();
        BreamNative.textBoxSetInstance(8);
        BreamNative.textBoxSetConstraints(Constraint.NUMERIC);
        BreamNative.textBoxSetValue("42");
        BreamNative.textBoxShow();
        run.until(() -> box.getVisibility() == View.VISIBLE, "the next box");
        assertEquals("42", box.getText().toString());
        assertEquals("[]", Arrays.deepToString(ShadowBreamNative.textBoxUpdates.toArray()));

        // The engine closes the box and selects the next one before the hide has run.
        BreamNative.textBoxClose();
        BreamNative.textBoxSetInstance(9);
        run.until(() -> box.getVisibility() == View.GONE, "the box closed");
    }

    /**
     * Each finished entry is the box instance and whether its text was committed.
     */
    private static String events2() {
        return Arrays.deepToString(ShadowBreamNative.textBoxesFinished.toArray());
    }
}
