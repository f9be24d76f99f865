// Stand-in for the phone's SMS service where SmsManager.divideMessage asks it: Robolectric has no
// SMS service, so the text is split here, 160 characters in one part, 153 per part when it takes
// several (the room a concatenated GSM message leaves).
package com.opera.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowSmsDivider extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        // Counts characters only, unlike Android, where text needing UCS-2 gets 70 per part.
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
