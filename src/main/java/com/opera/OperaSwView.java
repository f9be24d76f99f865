/*
 * A SurfaceView for software rendering. Drawing, redraws and native message handling go to a
 * DisplayThread, created on first use and run on its own thread. The first onSizeChanged runs
 * init, starts Bream, gives the thread the surface holder and records the height of the system
 * bar. Every size change sends the thread a target size based on the display size, reduced by the
 * bar height unless native fullscreen is set. Input goes to AndroidEventWrapper once init has
 * created it.
 */
package com.opera;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class OperaSwView extends SurfaceView implements SurfaceHolder.Callback, OperaView {
  static final String TAG = "OperaSwView";
  private AndroidEventWrapper m_wrapper = null;
  private boolean m_init = false;
  private SurfaceHolder m_holder;
  /**
   * Example: display height 800 and first view height 760 give 40. Later, when not in fullscreen,
   * the target height is 800 - 40 = 760.
   */
  private int bar_height = 0;
  private DisplayThread m_displayThread = null;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return (m_wrapper != null ? m_wrapper.onTouchEvent(event) : true);
  }

  @Override
  public boolean onTrackballEvent(final MotionEvent event) {
    return (m_wrapper != null ? m_wrapper.onTrackballEvent(event) : true);
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    boolean handled = false;
    if (m_wrapper != null)
      handled = m_wrapper.onKeyUp(keyCode, event);

    // A key-up event the wrapper leaves unhandled goes on to SurfaceView's default handling.
    return (handled == false ? super.onKeyUp(keyCode, event) : handled);
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    return (m_wrapper != null ? m_wrapper.onKeyDown(keyCode, event) : true);
  }

  public OperaSwView(Context context) {
    super(context);
    m_holder = getHolder();
    m_holder.addCallback(this);
  }

  public OperaSwView(Context context, AttributeSet attrs) {
    super(context, attrs);
    m_holder = getHolder();
    m_holder.addCallback(this);
  }

  void init() {
    m_wrapper = new AndroidEventWrapper();

    Activity activity = (Activity) getContext();

    Bream.setView(this);

    setFocusable(true);
    setFocusableInTouchMode(true);

    EditView autoCompleteEditor = (EditView) activity.findViewById(R.id.native_input);
    EditView normalEditor = (EditView) activity.findViewById(R.id.native_input_multiline);
    NativeInput.createInstance(autoCompleteEditor, normalEditor);

    NativeInput.getInstance().setDisplayThread(getDisplayThread());
  }

  /**
   * Synchronized, so calls from different threads create and start only one display thread.
   */
  public synchronized DisplayThread getDisplayThread() {
    if (m_displayThread == null) {
      m_displayThread = new DisplayThread();
      new Thread(m_displayThread).start();
    }
    return m_displayThread;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    Display systemDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // Runs once, on the first size change. Later changes only recompute the target size.
    if (!m_init) {
      init();
      Bream.start();

      getDisplayThread().setSurfaceHolder(getHolder());

      m_init = true;

      bar_height = systemDisplay.getHeight() - h;
    }

    int neww = systemDisplay.getWidth();
    int newh = systemDisplay.getHeight();

    // The bar height is subtracted only when native fullscreen is off.
    if (!BreamNative.bream_fullscreen_setting)
      newh = newh - bar_height;

    if (m_wrapper != null)
      m_wrapper.resetKeyboardHeight(h, newh);

    // The thread gets the display size, not the view size.
    getDisplayThread().resize(neww, newh);
  }

  public InputMethodManager getInputMethodManager () {
    return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width,
    int height) {

    // Any surface change only asks the display thread to redraw. Setup and resizing happen in
    // onSizeChanged.
    getDisplayThread().requestRedraw();
  }

  public void surfaceCreated(SurfaceHolder holder) {
    // Handled in onSizeChanged
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  @Override
  public void handleNativeMessages(int delay) {
    // A delay of 0 handles messages right away. Other delays are scheduled on the UI thread first.
    if (delay == 0)
      getDisplayThread().handleNativeMessagesNow();
    else {
      postDelayed(new Runnable() {
        @Override
        public void run() {
          getDisplayThread().handleNativeMessagesNow();
        }
      }, delay);
    }
  }

  @Override
  public void requestRedraw() {
    getDisplayThread().requestRedraw();
  }

  @Override
  public int getViewWidth() {
    return getWidth();
  }

  @Override
  public int getViewHeight() {
    return getHeight();
  }
}
