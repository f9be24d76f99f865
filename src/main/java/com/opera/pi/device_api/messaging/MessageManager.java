/*
 * Creates a platform-specific messaging backend by reflection and defines the contract it must
 * meet: initialize right after construction, sendMessage for each Message, and shutdown when done.
 * Send results that arrive later are passed to native code through onSendMessageCallback.
 */
package com.opera.pi.device_api.messaging;

import android.os.Build;

public abstract class MessageManager {

	/**
     * @return null on failure
     */
    public static MessageManager createInstance() {
        MessageManager instance = null;

        // On platforms older than DONUT the string names no class, so Class.forName throws and
        // createInstance returns null.
        String strMessageManagerClassName =
                (Build.VERSION_CODES.DONUT <= Build.VERSION.SDK_INT ?
                        "com.opera.pi.device_api.messaging.MessageManagerSDK4" :
                            "no implementation class for given SDK");
        try {
            Class<? extends MessageManager> classMessageManager =
                Class.forName(strMessageManagerClassName).asSubclass(MessageManager.class);
            instance = classMessageManager.newInstance();
        } catch (Exception ex) {
            return null;
        }
        // A backend whose initialize returns false is discarded, so a non-null result is always an
        // initialized instance.
        if (! instance.initialize())
            instance = null;

        return instance;
    }

    public abstract boolean initialize();

    public abstract void shutdown();

    /**
     * @return 0 on success or one of the standard error codes on failure
     */
    public abstract int sendMessage(Message msg, int msgType, int rawMessagingPtr, int rawMessagePtr);

    public static Message createMessageObject() {
        return new Message();
    }

    public static native void onSendMessageCallback(int rawMessaging, int rawMessage, int resultCode);
}
