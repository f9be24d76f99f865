/*
 * Carries one string so that NativeInput's autoComplete can run later as a Runnable.
 */
package com.opera;

class AutoCompleteRunnable implements Runnable
{
    private String m_text;
    AutoCompleteRunnable(String text)
    {
        m_text = text;
    }

    @Override
    public void run()
    {
        NativeInput.getInstance().autoComplete(m_text);
    }
}
