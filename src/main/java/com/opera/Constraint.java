/*
 * Text-box constraint codes: the low 12 bits hold one type value, and flags from bit 12 upward are
 * OR-ed on top.
 */
package com.opera;

/**
 * Defines textbox input constants.
 */

interface Constraint {
    int ANY    = 0;
    int ALPHA = 1;
    int ALPHANUMERIC = 2;
    int NUMERIC = 3;
    int EMAILADDR = 4;
    int PHONENUMBER = 5;
    int URL = 6;
    int USERNAME = 7;

    int LATIN = 16;

    /**
     * Example: EMAILADDR | PASSWORD is 0x1004, and masking that with TYPE_MASK gives back 4.
     */
    int TYPE_MASK = 0xfff;
    int PASSWORD = 0x1 << 12;
    int SENSITIVE = 0x1 << 14;
    int UNEDITABLE = 0x1 << 13;
    int NON_PREDICTIVE = 0x1 << 15;
    int INITIAL_CAPS_WORD = 0x1 << 16;
    int INITIAL_CAPS_SENTENCE = 0x1 << 17;
    int MULTILINE = 0x1 << 18;
    int DOCUMENT = 0x1 << 19;
    int LAUNCHER = 0x1 << 20;
    int RE_EDIT_IN_NATIVE = 0x1 << 21;
}
