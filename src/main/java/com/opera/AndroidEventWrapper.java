/*
 * Translates Android touch, trackball and key events into BreamNative calls. Touch positions are
 * filtered against the last forwarded point held in m_x/m_y, trackball motion becomes scaled
 * navigation movement plus enter-key press and release, and key codes are mapped with
 * BreamUtils.android_key_to_bream before forwarding.
 */
package com.opera;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class AndroidEventWrapper
{
    static final int MIN_STEP = 1;

    /**
     * Last forwarded touch point, reset on each ACTION_DOWN and updated whenever a later event
     * moves at least MIN_STEP on either axis.
     */
    private int m_x = 0;
    private int m_y = 0;

    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action)
        {
            m_x = x;
            m_y = y;
        }
        else
        {
            // With MIN_STEP 1 this matches only zero movement: after a down at (10,20), a move at
            // (10,20) is swallowed, while an up at (10,20) is sent with the stored point; a move
            // to (12,20) is sent and stored.
            if (Math.abs(x - m_x) < MIN_STEP && Math.abs(y - m_y) < MIN_STEP)
            {
                if (MotionEvent.ACTION_MOVE == action)
                {
                    return true;
                }
                x = m_x;
                y = m_y;
            }
            else
            {
                m_x = x;
                m_y = y;
            }
        }
        BreamNative.handlePointerEvent(action, x, y, 0, (int)event.getEventTime());

        return true;
    }
    
	public boolean onTrackballEvent(MotionEvent event) {		
		float x = event.getX();
		float y = event.getY();
		float sensitivity = 15;
		Log.d("TraceBall", "x = " + x + ", y = " + y + " action=" + event.getAction());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				BreamNative.handleKeyEvent(Bream.Bream_KeyPress,
						Bream.ENUM_KEY_ENTER, 0, (int)event.getEventTime());
				break;
			case MotionEvent.ACTION_MOVE :
				// Trackball deltas are scaled by 15 and truncated, so x=0.2 becomes 3 and x=0.05
				// becomes 0.
				BreamNative.navigationMovement((int)(x*sensitivity),(int)(y*sensitivity),System.currentTimeMillis(),0);
				break;
			case MotionEvent.ACTION_UP :
				BreamNative.handleKeyEvent(Bream.Bream_KeyRelease,
						Bream.ENUM_KEY_ENTER, 0, (int)event.getEventTime());
				break;
		}
		
		return true;
	}
	
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        int breamKey = BreamUtils.android_key_to_bream(keyCode);
        // KeyEvent action values 0 and 1 line up with Bream_KeyPress and Bream_KeyRelease, so the
        // action is passed through unchanged, even for unmapped keys.
        BreamNative.handleKeyEvent(event.getAction(),
            breamKey, event.getUnicodeChar(), (int)event.getEventTime());
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int breamKey = BreamUtils.android_key_to_bream(keyCode);
        boolean processed = true;
        // Unmapped keys return false so Android's default handling still runs for them.
        if (breamKey == Bream.ENUM_KEY_NULL)
        {
            processed = false;
        }
        else
        {
            BreamNative.handleKeyEvent(event.getAction(),
                breamKey, event.getUnicodeChar(), (int)event.getEventTime());
        }

        return processed;
    }
    
    protected void resetKeyboardHeight(int h, int scrh){
        NativeInput ni = NativeInput.getInstance();
        if(ni != null){
            ni.resetKeyboardHeight(h, scrh);
        }
    }


}
