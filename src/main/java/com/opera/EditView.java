/*
 * Builds an EditText overlay that stands in for one native text box, which it identifies by an
 * integer instance set from outside. Every text change is written into a shared input cache; if
 * notifications are on, the text up to the selection start is also reported to native. A Back key
 * seen before the input method closes the editor: it commits, except for search-type boxes, where
 * it puts the starting text back into the cache first. Enter and editor actions report the return
 * key. On a single-line box, D-pad up, down and centre are forwarded as a native press and release
 * pair. Opening the context menu suppresses the next Back so that dismissing the menu does not
 * close the editor.
 */
package com.opera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class EditView extends EditText 
{
  /**
   * Native text box instance, passed to every BreamNative call made by this view.
   */
  private int m_text_box = 0;
  /**
   * Kept so that shouldCommitOnBackKey can tell whether the box was set up for search.
   */
  private int m_action_type = EditorInfo.IME_ACTION_DONE;
  private NativeInput.NativeInputCache inputCache = null;
  /**
   * Text the box opened with, put back into the cache when Back cancels an edit.
   */
  private String initialText = "";
  protected String lastTextBoxChangedText;
  /**
   * Set while the context menu is open, so the Back that dismisses the menu is consumed without
   * closing the editor.
   */
  protected boolean disableBackAction;
  private boolean notifyOnChange;
  protected TextPaint paint;
  
  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after) {
      // The cache is updated even when notifications are off, so it always follows the widget's
      // text.
      NativeInput.NativeInputCache cache = getInputCache();
      if (cache != null)
          cache.setValue(text.toString());
      // Auto-completion is cancelled only when nothing is selected and after is not -1.
      if (getNotifyOnChange())
          sendTextBoxChanged(getTextUpToSelection(text), !hasSelection() && after != -1);
  }
  
  protected void sendTextBoxChanged(String text, boolean cancelAutoCompletion) {
      // The constant 1 is passed through as is, along with the instance and text.
      BreamNative.textBoxUpdate(getInstance(), text, 1, cancelAutoCompletion ? 1 : 0);
  }
  
  protected String getTextUpToSelection(CharSequence text) {
      // With the text "example.com" and a selection starting at 3, this gives "exa"; with no
      // selection, it gives the whole text.
      return text.subSequence(0, hasSelection() ? getSelectionStart() : text.length()).toString();
  }
  
  @Override
  protected void onCreateContextMenu(ContextMenu menu) {
      disableBackAction = true;
      super.onCreateContextMenu(menu);
  }
  
  @Override
  public boolean onTextContextMenuItem(int id) {
      disableBackAction = false;
      return super.onTextContextMenuItem(id);
  }

  
  public void setReturnKey(int returnKeyType)
  {
	  // Starts from DONE so that any value other than 3, 4 or 5 falls back to it. The result also
	  // decides whether Back commits.
	  m_action_type =  EditorInfo.IME_ACTION_DONE;
	  switch(returnKeyType) {
	  case 3:
		  m_action_type = EditorInfo.IME_ACTION_GO;
		  break;
	  case 4:
		  m_action_type = EditorInfo.IME_ACTION_SEARCH;
		  break;
	  case 5:
		  m_action_type = EditorInfo.IME_ACTION_NEXT;
		  break;
	  default:
		  break;
	  }
	  
	  setImeOptions(m_action_type);
  }

  
  
  public int getInstance()
  {
	  return m_text_box;
  }
  
  public void setInstance(int text_box_inst)
  {
	  m_text_box = text_box_inst;
  }
  
  public void setInputCache(NativeInput.NativeInputCache inputCache) {
	  this.inputCache = inputCache;  
  }
  
  public void setInitialText(String text) {
      initialText = text;
  }

  protected NativeInput.NativeInputCache getInputCache() {
	  return inputCache;
  }
  
  public EditView(Context context)
  {
    super(context);
    init();
  }
  
  public EditView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  public EditView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }
  
  private void init()
  {
    paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    // Uses the paint's plain default typeface; the paint itself is kept in the protected field for
    // subclasses.
    setTypeface(paint.getTypeface());
    setBackgroundDrawable(null);
    setPadding(0,0,0,0);
    setBackgroundColor(Color.TRANSPARENT);
    setHighlightColor(0xFFB0D0FF);
    // TOP and LEFT are separate bit flags, so adding them gives the same value as OR-ing them.
    setGravity(Gravity.TOP + Gravity.LEFT);
  }
  
  void setNotifyOnChange(boolean enable) {
      notifyOnChange = enable;
  }
  
  public boolean getNotifyOnChange() {
      return notifyOnChange;
  }
  
  void reposition(int x, int y, int w, int h) {
	  final View rv = getRootView();
	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
	  // The right and bottom margins are what is left of the root view. For example, a root 480
	  // wide with x=20 and w=200 gives a right margin of 260. The margin becomes negative if the
	  // box runs past the root's edge.
	  params.setMargins(x, y, rv.getWidth() - x - w, rv.getHeight() - y - h);
	  setLayoutParams(params);
  }
  
  void closeNativeEditor(boolean commit)
  {
      // The shared editor is hidden first; then native is told whether to keep the text.
      NativeInput.getInstance().Close();
      BreamNative.textBoxFinished(getInstance(), commit);
  }
  
  private void callTextBoxReturnKey()
  {
      BreamNative.textBoxReturnKey(getInstance());
  }
  
  protected boolean shouldCommitOnBackKey() {
      // Search boxes discard the edit on Back; every other action type commits it.
      return m_action_type != EditorInfo.IME_ACTION_SEARCH;
  }
  
  public boolean dispatchKeyEventPreIme(KeyEvent event) 
  {
      boolean rval = false;

      // Back is always consumed here, even when suppressed, so the framework never handles it
      // while this view has focus.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          if(!disableBackAction){            
              InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                      Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(getWindowToken(), 0);
              boolean commit = shouldCommitOnBackKey();
              // When cancelling, the cache is reset to the starting text so that it does not keep
              // what was typed.
              if (!commit && inputCache != null && initialText != null)
                  inputCache.setValue(initialText);
              closeNativeEditor(commit);
          }
          // The suppression only covers one Back press.
          disableBackAction = false;
          rval = true;
      }
              
      return rval;
  }  
  
  @Override 
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {    
	  boolean ret = true;
    
	  // Enter is acted on at key up, and the event is consumed.
	  if (keyCode == KeyEvent.KEYCODE_ENTER)
		  callTextBoxReturnKey();      
      else if (getLineCount() == 1 && (keyCode == KeyEvent.KEYCODE_DPAD_UP || 
              keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          // handle the events like desktop input, an ordinary <input> doesn't do
          // anything with up/down, so this doesn't interfere. a <select> does.
          cancelLongPress();
          // keyCode now holds the native key code. Press and release are both sent from this
          // single key-up event, with the same character and time.
          keyCode = BreamUtils.android_key_to_bream(keyCode);
          BreamNative.handleKeyEvent(Bream.Bream_KeyPress, 
                  keyCode, event.getUnicodeChar(), (int)event.getEventTime());
          BreamNative.handleKeyEvent(Bream.Bream_KeyRelease, 
                  keyCode, event.getUnicodeChar(), (int)event.getEventTime());
      }else
          ret = super.onKeyUp(keyCode, event);
    
	  return ret;
  }
  
  public void onEditorAction(int actionCode)
  {
	  // Every editor action is treated like Enter, whatever actionCode is.
	  callTextBoxReturnKey();    	
  }

  public void setAutocomplete(String text) {
	  // not supported yet
  }

}
