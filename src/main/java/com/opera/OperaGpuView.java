/*
 * A GLSurfaceView that renders through OpenGL ES 2 on GLSurfaceView's GL thread. The first
 * onSizeChanged calls init. init registers the view with Bream, creates the native input editors
 * and installs a context factory, a config chooser and the renderer, drawing only on request. The
 * renderer's first onSurfaceChanged initialises GL and starts Bream. Later surface changes queue
 * native surface resizes, and each new context after the first queues a GPU-object reload. Native
 * message handling and redraws are sent to the GL thread. Input reaches AndroidEventWrapper only
 * once m_init is true.
 */
package com.opera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class OperaGpuView extends GLSurfaceView implements OperaView {
  private boolean m_init = false;
  private OperaGLRenderer m_renderer = null;
  private AndroidEventWrapper m_wrapper = null;

  /**
   * Looks up every config that meets the minimum sizes. It returns the first one with at least the
   * requested depth and stencil and exactly the requested red, green, blue and alpha sizes.
   * Example with (5,6,5,0,1,0): the first RGB565 config with no alpha and a depth of 1 or more.
   */
  private class EGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private int m_gles_version = 1;
    private int [] m_value = new int[1];
    /**
     * EGL 1.4's EGL_OPENGL_ES2_BIT value. EGL10 does not define it.
     */
    private int EGL_OPENGL_ES2_BIT = 4;

    // All specified values are minimum requirements
    private int [] s_config_attribs2 = {
        EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4,
        EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE
    };

    private int [] s_config_attribs = {
        EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4,
        EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_NONE
    };

    private int m_red;
    private int m_green;
    private int m_blue;
    private int m_alpha;
    private int m_depth;
    private int m_stencil;

    public EGLConfigChooser(int gles_version, int r, int g, int b, int a, int depth, int stencil) {
      m_red = r;
      m_green = g;
      m_blue = b;
      m_alpha = a;
      m_depth = depth;
      m_stencil = stencil;
      m_gles_version = gles_version;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      // Find out how many configurations suffice.
      int [] num_config = new int[1];

      int [] config_attributes = null;

      if (m_gles_version == 2)
        config_attributes = s_config_attribs2;
      else
        config_attributes = s_config_attribs;

      // With a null array this call only writes the match count into num_config.
      egl.eglChooseConfig(display, config_attributes, null, 0, num_config);

      int nconfigs = num_config[0];
      // Throws when the display offers no matching config at all. This differs from the null
      // returned further down when no exact colour match exists.
      if (nconfigs <= 0)
        throw new IllegalArgumentException("No configs match config specification !");

      EGLConfig[] configs = new EGLConfig[nconfigs];
      egl.eglChooseConfig(display, config_attributes, configs, nconfigs, num_config);

      for (EGLConfig config : configs) {
        int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
        int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        if ((d >= m_depth) && (s >= m_stencil)) {
          int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          if ((r == m_red) && (g == m_green) && (b == m_blue) && (a == m_alpha))
            return config;
        }
      }

      return null;
    }

    private int findConfigAttrib(
      EGL10 egl,
      EGLDisplay display,
      EGLConfig config,
      int attribute,
      int default_value) {

      // m_value is a shared one-element buffer. default_value is returned when EGL can't report
      // the attribute.
      if (egl.eglGetConfigAttrib(display, config, attribute, m_value))
        return m_value[0];

      return default_value;
    }
  }

  private class EGLContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * The EGL constant for the client API version attribute. Here it asks for a version-2 context.
     */
    private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * False only while the first context is created, so only contexts made later trigger
     * onResumed.
     */
    private boolean m_resumed = false;
    private int m_opengl_version = 1;

    public EGLContextFactory(int opengl_version) {
      m_opengl_version = opengl_version;
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      int [] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, m_opengl_version, EGL10.EGL_NONE };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

      // Every context after the first one needs the GPU objects reloaded
      if (m_resumed) {
        // Runs on the GL thread after the new context is current, so the renderer can rebuild its
        // GPU objects there.
        queueEvent(new Runnable() {
          @Override
          public void run() {
            m_renderer.onResumed();
          }
        });
      }

      m_resumed = true;

      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      egl.eglDestroyContext(display, context);
    }
  }

  private class OperaGLRenderer implements Renderer {
    private int m_width;
    private int m_height;
    private Display m_display;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      m_display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
      gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Uses the size stored by the last onSurfaceChanged that got past the keyboard check.
     */
    public void onResumed() {
      BreamNative.reloadGPUObjects();
      BreamNative.surfaceResize(m_width, m_height);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
      // Ignore resizes while the soft keyboard is visible
      if (NativeInput.getInstance() != null && NativeInput.getInstance().isKeyboardVisible())
        return;

      // The first accepted change initialises GL and starts Bream. It calls surfaceResize directly
      // before the resize.
      if (!m_init) {
        BreamNative.openGLInit();
        Bream.start();
        BreamNative.surfaceResize(w, h);
      }

      BreamNative.resize(w, h);
      m_width = w;
      m_height = h;

      // m_init is set on the GL thread here. Every later change queues a surfaceResize with the
      // stored size.
      if (!m_init)
        m_init = true;
      else {
        queueEvent(new Runnable() {
          @Override
          public void run() {
            BreamNative.surfaceResize(m_width, m_height);
          }
        });
      }
    }

    public void onDrawFrame(GL10 gl) {
      BreamNative.paint(0);
    }
  }

  @Override
  public void handleNativeMessages(int delay) {
    // Native messages are always handled on the GL thread. A delay of 0 queues at once, while
    // other delays first wait on the UI thread through postDelayed.
    if (delay == 0)
      handlePendingMessages();
    else {
      postDelayed(new Runnable() {
        @Override
        public void run() {
          handlePendingMessages();
        }
      }, delay);
    }
  }

  private void handlePendingMessages () {
    queueEvent(new Runnable() {
      @Override
      public void run() {
        BreamNative.handlePendingMessages();
      }
    });
  }

  @Override
  public void requestRedraw() {
    // Rendering happens only when dirty, so each redraw has to be asked for here.
    requestRender();
  }

  public OperaGpuView(Context context) {
    super(context);
  }

  public OperaGpuView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init() {
    m_wrapper = new AndroidEventWrapper();

    // The cast requires this view to be inflated with an Activity context.
    Activity activity = (Activity) getContext();

    Bream.setView(this);

    setFocusable(true);
    setFocusableInTouchMode(true);

    EditView autoCompleteEditor = (EditView) activity.findViewById(R.id.native_input);
    EditView normalEditor = (EditView) activity.findViewById(R.id.native_input_multiline);
    NativeInput.createInstance(autoCompleteEditor, normalEditor);

    // Version 2 matches the ES2 renderable bit that the config chooser asks for.
    setEGLContextFactory(new EGLContextFactory(2));
    // Requests RGB565, no alpha, a depth of at least 1 and no stencil requirement.
    setEGLConfigChooser(new EGLConfigChooser(2, 5, 6, 5, 0, 1, 0));

    // Create our Renderer
    m_renderer = new OperaGLRenderer();

    // Set the Renderer for drawing on the GLSurfaceView
    setRenderer(m_renderer);

    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    setBackgroundColor(Color.TRANSPARENT);
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // m_init is set later on the GL thread, so the renderer tells whether init already ran.
    if (m_renderer == null)
      init();

    Display systemDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (m_wrapper != null)
      m_wrapper.resetKeyboardHeight(h, systemDisplay.getHeight());

    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Until the GL thread finishes init, touch events are consumed but dropped. The trackball and
    // key-up handlers below do the same.
    if (m_init)
      m_wrapper.onTouchEvent(event);

    return true;
  }

  @Override
  public boolean onTrackballEvent(final MotionEvent event) {
    if (m_init)
      m_wrapper.onTrackballEvent(event);

    return true;
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    if (m_init)
      m_wrapper.onKeyUp(keyCode, event);

    return true;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Before init, key presses are consumed. After init, the wrapper decides whether they are
    // handled.
    return m_init ? m_wrapper.onKeyDown(keyCode, event) : true;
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
