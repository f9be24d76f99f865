/*
 * Translates Android key codes into the engine's key constants with a single switch.
 */
package com.opera;

import android.view.KeyEvent;

/**
 * Class to provide glue between Android and Bream.
 */

class BreamUtils {
    // Returns the Bream key code for an Android key code; 0 means no mapping.
    public static int android_key_to_bream(int androidKeyCode) {
        // The system, modifier and bracket keys listed first map to ENUM_KEY_NULL. The soft, back,
        // star, pound, direction, delete, menu and search keys map to their own constants, and
        // DPAD_CENTER and ENTER both map to FIRE. Every code not listed, letters and digits
        // included, falls through to ENUM_KEY_OTHER. Example: KEYCODE_A returns ENUM_KEY_OTHER,
        // and KEYCODE_VOLUME_UP returns ENUM_KEY_NULL.
        switch (androidKeyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CLEAR:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_LEFT_BRACKET:
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_NOTIFICATION:
                return Bream.ENUM_KEY_NULL;
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return Bream.ENUM_KEY_SOFT1;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return Bream.ENUM_KEY_SOFT2;
            case KeyEvent.KEYCODE_BACK:
                return Bream.ENUM_KEY_BACK;
            case KeyEvent.KEYCODE_STAR:
                return Bream.ENUM_KEY_STAR;
            case KeyEvent.KEYCODE_POUND:
                return Bream.ENUM_KEY_POUND;
            case KeyEvent.KEYCODE_DPAD_UP:
                return Bream.ENUM_KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return Bream.ENUM_KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return Bream.ENUM_KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return Bream.ENUM_KEY_RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return Bream.ENUM_KEY_FIRE;
            case KeyEvent.KEYCODE_DEL:
                return Bream.ENUM_KEY_DELETE;
            case KeyEvent.KEYCODE_MENU:
                return Bream.ENUM_KEY_MENU;
            case KeyEvent.KEYCODE_SEARCH:
                return Bream.ENUM_KEY_SEARCH;
        }
        return Bream.ENUM_KEY_OTHER;
    }
}
