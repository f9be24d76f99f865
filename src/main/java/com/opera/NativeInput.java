/*
 * Runs a singleton that gathers settings for the next native text box and applies them to one of
 * two EditViews when Show is called. A reset through setBreamTextBoxInstance clears the input
 * type, editability, IME action and length filter. SetConstraints then ORs flags into the input
 * type; other setters store the value, return key, text height and position. Show picks the
 * auto-complete editor for URI input and configures it with change notifications turned off. It
 * waits for one display-thread pass, then shows the editor, focuses it and raises the soft
 * keyboard. While SetPosition reports an animation, Show only records the request, and a later
 * non-animated SetPosition replays it. Both editors share one cache for the text and keyboard
 * height, and every cache accessor is synchronized on the cache.
 */
package com.opera;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

/**
 * Java wrapper for the native input fields
 */
public class NativeInput {

	/** Single instance of the class
	 */
	static private NativeInput s_nativeInput = null;
	
	/**
	 * Log tag for every message this class writes.
	 */
	public static final String
	  TAG = "NativeInput";
	
    /** The text to be edited in the textbox.*/	
	private String value = "";
	
    /** The auto-complete EditText*/
	private EditView autoCompeleteEditor = null;
	
	/** The normal EditText*/
	private EditView normalEditor = null;
		
    /** The textbox that is opened*/
	private EditView editor = null;
	/**
	 * Copied into the editor at the end of Show; it does not affect an editor that is already
	 * open.
	 */
	private boolean notifyOnChange = false;
	
	/** The layout params for the opened EditText*/
	private AbsoluteLayout.LayoutParams params = null;
	
	/** The properties derived from the SetConstraints() call */	
	private int	inputType = 0;
	/**
	 * DONE by default; SetConstraints sets it to 0 for multiline boxes.
	 */
	private int imeOptions = EditorInfo.IME_ACTION_DONE;
	private boolean editable = true;

	
    /** The InputFilter for the textbox */
	private InputFilter length_filter=null;
	
    /** The autocompletetion string. Not used. */
	private String[] completions=null;

	
    /** Keyboard state */
	public boolean keyboardVisible=false;
	public int kb_height = 0;
	/**
	 * Pixel size used by Show when positive; otherwise Show sets 17 in the default scaled unit.
	 */
	private int textHeight=0;
	/**
	 * Passed as is to EditView.setReturnKey, which maps it to an IME action.
	 */
	private int returnKeyType=0;

	
	// We need a cache for the native keyboard.
	public class NativeInputCache
	{
		/**
		 * Written by the editors on every text change, and reset to the starting text when Back
		 * cancels a search box.
		 */
		private String m_text = "";
		/**
		 * Set from the window's visible height while the keyboard is up, and reset to 0 when the
		 * editor is hidden.
		 */
		private int    m_kbHeight;
		
		public synchronized void setValue(String text)
		{
			m_text = text;		
		}
		
		public synchronized void setKeyboardHeight(int kbHeight)
		{
			m_kbHeight = kbHeight;		
		}
		
		public synchronized String getValue()
		{
			return m_text;
		}
		
		public synchronized int getKeyboardHeight()
		{
			return m_kbHeight;
		}
	}
	
	// Cache for value and virtual keyboard height.
	private NativeInputCache cache = new NativeInputCache();
	/**
	 * When set, Show blocks until that thread finishes one pass before making the editor visible.
	 */
	private DisplayThread displayThread = null;
	
	public void setDisplayThread(DisplayThread dt)
	{
	    displayThread=dt;
	}

    /**
     * Records a Show that arrived during an animation, so SetPosition can replay it.
     */
    private boolean showPostponed = false;
    private boolean isAnimating = false;


	
	public NativeInputCache getCache()
	{
		return cache;		
	}


	private NativeInput(EditView auto_complete_editor, EditView normal_editor)
	{
		Log.d(TAG, "Java NativeInput create");
		// The instance registers itself before any setup, so getInstance returns it as soon as the
		// constructor runs.
		s_nativeInput = this;

		editor = null; // only created when needed

		auto_complete_editor.setInputCache(cache);
		normal_editor.setInputCache(cache);

		autoCompeleteEditor = auto_complete_editor;
		normalEditor = normal_editor;

		// Shared by both editors. SetPosition fills it in, and Show applies it.
		params = new AbsoluteLayout.LayoutParams(0,0,0,0);
	}

	public static NativeInput getInstance()
	{
		return s_nativeInput;
	}

	public static void createInstance(EditView auto_complete_editor, EditView normal_editor)
	{
		// Only the first call creates the instance; later calls ignore their arguments.
		if (s_nativeInput == null)
			new NativeInput(auto_complete_editor, normal_editor);
	}

	private void init()
	{
		// The value, return key type, text height, position and notify flag are not reset, so they
		// carry over unless set again for the next box.
		editor = null;
		inputType = 0;
		imeOptions = EditorInfo.IME_ACTION_DONE;
		editable = true;
		length_filter = null;
		completions = null;
	}
	
	/**
	 * Return true if the keyboard is visible, otherwise false
	 * @return true if the keyboard is visible, otherwise false
	 */
	public  boolean isKeyboardVisible()
	{
		return keyboardVisible;
	}
	
	/**
	 * Set input cache kb height
	 */
	public  void resetKeyboardHeight(int currentWindowsHeight, int rootViewHeight)
	{
		if (keyboardVisible) {
			// The keyboard height is taken as the part of the root view not covered by the window.
			// For example, a root of 800 and a window of 500 give 300, and a window as tall as the
			// root gives 0.
			int newKeyboardHeight=rootViewHeight > currentWindowsHeight ? (rootViewHeight - currentWindowsHeight) : 0;
			// Native is told only when the height changes, and only while the keyboard is marked
			// visible.
			if (newKeyboardHeight != getCache().getKeyboardHeight()) {
				getCache().setKeyboardHeight(newKeyboardHeight);
				BreamNative.virtualKeyboardChanged();
			}
		}
	}
	
	/**
	 * GetKeyboardHeight
	 */
	public  int getKeyboardHeight()
	{
	    return getCache().getKeyboardHeight();
	}



	public  void setBreamTextBoxInstance(int inst)
	{
		// The reset clears inputType, so this has to come before SetConstraints, whose flags are
		// OR-ed into it.
		init();
		autoCompeleteEditor.setInstance(inst);
		normalEditor.setInstance(inst);
	}

	public  void  SetConstraints(int constraints)
	{
		Log.d(TAG, "SetConstraints  constraints=" + constraints);

		// Only the bits under TYPE_MASK pick the input class, and they are added to whatever flags
		// are already set. Type values not listed add no class.
		switch (constraints & Constraint.TYPE_MASK)
		{
			case Constraint.ANY:
				inputType |= InputType.TYPE_CLASS_TEXT;
				break;

			case Constraint.ALPHA:
				inputType |= InputType.TYPE_CLASS_TEXT;
				break;
			case Constraint.ALPHANUMERIC:
				inputType |= InputType.TYPE_CLASS_TEXT;
				break;
			case Constraint.NUMERIC:
				inputType |= InputType.TYPE_CLASS_NUMBER;
				break;

			case Constraint.EMAILADDR:
				inputType |= InputType.TYPE_CLASS_TEXT;
				inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;

			case Constraint.PHONENUMBER:
				inputType |= InputType.TYPE_CLASS_PHONE;
				break;

			case Constraint.URL:
				inputType |= InputType.TYPE_CLASS_TEXT;
				inputType |= InputType.TYPE_TEXT_VARIATION_URI;
				break;

			case Constraint.USERNAME:
				inputType |= InputType.TYPE_CLASS_TEXT;
				break;
			case Constraint.LATIN:
				inputType |= InputType.TYPE_CLASS_TEXT;
				break;
			default:
				break;
		}

		// The password variation is added on top of whatever class the type switch chose.
		if ((constraints & Constraint.PASSWORD) != 0)
		{
			inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		if ((constraints & Constraint.UNEDITABLE) != 0)
		{
			editable = false;
		}

		if ((constraints & Constraint.INITIAL_CAPS_WORD) != 0)
		{
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		if ((constraints & Constraint.INITIAL_CAPS_SENTENCE) != 0)	
		{
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		if ((constraints & Constraint.MULTILINE) != 0)
		{
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			inputType |= InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
			// Multiline boxes drop the DONE action that single-line boxes get.
			imeOptions = 0;
		}

	}

	public  void  SetTitle(String title)
	{
		Log.d(TAG, "SetTitle not implemented. title=" + title);
	}

	public  void  SetValue(String text)
	{
		Log.d(TAG, "SetValue");
		value = text;
	}

	public	void	SetReturnKeyType(int returnKeyType)
	{
		Log.d(TAG, "SetReturnKeyType rk=" + returnKeyType);
		this.returnKeyType=returnKeyType;		
	}


	public	void	SetMaxLength(int max_length)
	{
		Log.d(TAG, "SetMaxLength maxLength:" + max_length);
		// A limit of zero or less means no filter. Show then installs an empty filter array, which
		// also clears the previous box's filters.
		if(max_length > 0)
			 length_filter = new InputFilter.LengthFilter(max_length);
		else
			 length_filter = null;
	}

	public	void	SetCompletions(String[] comps)
	{
		Log.d(TAG, "SetCompletions ");
		completions=comps;		
	}
	
	public	void	setTextHeight(int text_height)
	{
		textHeight = text_height;		
	}
	
	public boolean Show()
	{
	    // Returns true without doing anything; the request is replayed by SetPosition once the
	    // animation is over.
	    if (isAnimating) {
	        showPostponed=true;
	        return true;
	    }

		boolean singleLine = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;

		// URI input, as set by the URL constraint, goes to the auto-complete editor; all other
		// input goes to the normal one.
		if ((inputType & InputType.TYPE_TEXT_VARIATION_URI) != 0) {
			editor = autoCompeleteEditor;
		} else {
			editor = normalEditor;
		}

		// notifications are enabled again at the end of this function, so
		// setting up the box and its initial text does not report a change.
		editor.setNotifyOnChange(false);
		editor.setRawInputType(inputType);
		editor.setImeOptions(imeOptions);
		editor.setLayoutParams(params);
		editor.setSingleLine(singleLine);

		if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
			editor.setTransformationMethod(PasswordTransformationMethod.getInstance());


		if (length_filter != null)
			editor.setFilters(new InputFilter[] {length_filter});
		else
			editor.setFilters(new InputFilter[] {});

		editor.setEnabled(editable);
		editor.setText(value);
		// Kept so that a Back which cancels the edit can put this text back into the cache.
		editor.setInitialText(value);

        if ((inputType & InputType.TYPE_TEXT_VARIATION_URI) != 0) {
            String editorValue = editor.getText().toString().toLowerCase();
            int selectionOffset = 0;
            final String wwwPrefix = "www.";
            if (editorValue.startsWith(wwwPrefix)) {
                selectionOffset = wwwPrefix.length();
            }
            editor.setSelection(selectionOffset, editorValue.length());
        }

		editor.setNotifyOnChange(notifyOnChange);

		if (displayThread != null) {
			// Blocks this thread until the display thread has finished a pass, before the editor
			// is made visible.
			displayThread.waitForRedraw();
		}
		editor.setVisibility(View.VISIBLE);

		editor.requestLayout();

		editor.setFocusable(true);
		editor.setFocusableInTouchMode(true);
				if (textHeight> 0) {
				    editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
				} else {
				    editor.setTextSize(17);
				}
				editor.setReturnKey(returnKeyType);
		editor.requestFocus();
		// Marks the keyboard visible before it is requested, so resetKeyboardHeight starts
		// tracking its height right away.
		getInstance().keyboardVisible=true;
		InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		((Opera)Bream.getActivity()).setFullScreen(false);
		imm.showSoftInput(editor, 0);

		return true;
	}

	/**
	 * Hiding is posted to the editor's thread and happens only if the editor is visible. The
	 * posted hide closes this editor even if a new box was selected in between.
	 */
	public void Close()
	{
		Log.d(TAG, "Close");
		
		// Does nothing if no editor was shown since the last reset, or if the editor is already
		// hidden.
		if (editor != null && editor.getVisibility() == View.VISIBLE) {
		    final EditView closing = editor;
		    editor.
		    post(new Runnable() {
		        public void run() {
		            hideEditor(closing);
		        }
		    });
		}
	}

	private void hideEditor(EditView editor)
	{
		if (editor != null) {
			editor.setVisibility(View.GONE);
			// The keyboard height is zeroed here without calling virtualKeyboardChanged.
			keyboardVisible=false;
			getCache().setKeyboardHeight(0);
			InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
			((Opera)Bream.getActivity()).setFullScreen(true);
		}
	}


	public String GetValue()
	{
		// Empty after a reset until the next Show picks an editor.
		String txt="";
		if (editor != null)
			txt = editor.getText().toString();
		return txt;
	}

	public	void	SetPosition(int x, int y, int w, int h, int animation)
	{
		Log.d(TAG, "SetPosition:" + x + " " + y + " " + w + " " + h + " anim=" + animation);
		// Any nonzero animation value counts as animating.
		isAnimating = animation != 0;
		
        // A postponed Show runs before the new position is stored below; the new position then
        // reaches the editor through setLayoutParams.
        if (showPostponed && !isAnimating) {
            showPostponed=false;
            Show();
        }
		
		// A zero or negative size keeps the previous position.
		if (h <= 0 || w <= 0){
		 return;
		}
		params.x = x;
		params.y = y;
		params.width = w;
		params.height = h;

		if (editor != null)
			editor.setLayoutParams(params);
	}

	public void  autoComplete(String str)
	{
		// Only a visible editor gets the suggestion.
		if (editor != null && editor.getVisibility() == View.VISIBLE)
			editor.setAutocomplete(str);
	}
	
	public void setNotifyOnChange(boolean enable)
	{
	    notifyOnChange = enable;
	}
}
