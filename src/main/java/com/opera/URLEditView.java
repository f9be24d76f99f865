package com.opera;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

public class URLEditView extends EditView {
    // Adapted version of EditView for use in URL bar.
    // For a single-lined URL bar, it handles UP/DOWN/ENTER
    // gracefully (doesn't signal back to Opera that text
    // has been changed; doesn't insert new lines).

    public URLEditView(Context ctx) {
        super(ctx);
    }

    public URLEditView(Context ctx, AttributeSet aset) {
        super(ctx,aset);
    }

    public URLEditView(Context ctx, AttributeSet aset, int defStyle) {
        super(ctx,aset,defStyle);
    }

    /** The URL box does not commit its text on the back key. */
    protected boolean shouldCommitOnBackKey() {
        return false;
    }

    private boolean skipNextTextChanged = false;

    public void onTextChanged (CharSequence text, int start, int before, int count) {
        // Avoid loops with entering autocomplete.
        if ( skipNextTextChanged ) {
            skipNextTextChanged = false;
        } else {
            super.onTextChanged(text,start,before,count);
        }
    }

    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Only a single-line box swallows these keys. Multi-line text passes them to EditView for
        // cursor movement.
        if ( getLineCount() == 1 ) {
            // Handle some URL-specific keys.
            if ( keycode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keycode == KeyEvent.KEYCODE_DPAD_UP     ||
                 keycode == KeyEvent.KEYCODE_DPAD_DOWN  )
                return true;
        }
        return super.onKeyDown(keycode, event);
    }

    public boolean onKeyUp(int keycode, KeyEvent event) {
        if ( getLineCount() == 1 ) {
            // Handle some URL-specific keys.
            if ( keycode == KeyEvent.KEYCODE_DPAD_LEFT  ||
                 keycode == KeyEvent.KEYCODE_DPAD_RIGHT    ) {
                // Signal location bar changed manually on left/right key-events.
                if ( !hasSelection() ) {
                    String txt = getTextUpToSelection(getText());
                    // The text before the cursor is reported only when it differs from the last
                    // reported text, which avoids duplicate notifications.
                    if ( lastTextBoxChangedText == null || !lastTextBoxChangedText.equals(txt) ) {
                        sendTextBoxChanged(getTextUpToSelection(getText()), false);
                    }
                }
            }
        }
        return super.onKeyUp(keycode, event);
    }

    /**
     * Informs about autocompletion suggestions.
     *
     * If the suggestion extends the typed text and nothing is being composed,
     * the suggested rest is set and selected.
     *
     * @param completion the full url
     */
    public void setAutocomplete(final String completion) {
        // This is posted so it runs on the UI thread. The text and selection are read at run time,
        // not at call time.
        post(new Runnable () {
                public void run() {
                    Spannable t = getText();
                    String prefix = getTextUpToSelection(t);
                    int prefixLength = prefix.length();
                    int cs = BaseInputConnection.getComposingSpanStart(t);
                    int ce = BaseInputConnection.getComposingSpanEnd(t);
                    // While the input method is composing, no completion is applied, so composing
                    // text is never replaced.
                    boolean hasComposing = (ce-cs) > 0;

                    // Set up selection.
                    if( completion.startsWith(prefix) && !hasComposing ) {
                        skipNextTextChanged = true;
                        setText(completion);
                        // For example, with "ope" typed and completion "opera.com", the text
                        // becomes "opera.com" and the range 3 to 9 ("ra.com") is selected. Further
                        // typing then overwrites it.
                        setSelection(prefixLength,completion.length());
                    }
                }
        });
    }
}
