// Stand-in for the engine's sent-message handler (MessageManager.onSendMessageCallback): keeps
// each result it is handed.
package com.opera.stubs;

import com.opera.pi.device_api.messaging.MessageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MessageManager.class)
public class ShadowMessageManager {
    /** Each as {raw messaging, raw message, result code}. */
    public static final List<int[]> callbacks = Collections.synchronizedList(new ArrayList<int[]>());

    @Implementation
    protected static void onSendMessageCallback(int rawMessaging, int rawMessage, int resultCode) {
        callbacks.add(new int[] {rawMessaging, rawMessage, resultCode});
    }

    @Resetter
    public static void reset() {
        callbacks.clear();
    }
}
