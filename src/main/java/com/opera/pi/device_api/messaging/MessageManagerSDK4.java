/*
 * Sends messages on DONUT and later: SMS goes straight through SmsManager, while MMS and email are
 * handed to other apps as activity intents. For SMS, sendSMS queues the native pointers in
 * SMSSendingStateReceiver and attaches a token-tagged broadcast intent to the last part. When that
 * broadcast arrives, the receiver polls the queue and reports the result through
 * onSendMessageCallback. PhoneState tracks service state through a listener registered on the PI
 * handler, and sendSMS and sendMMS return -4088 when it reports no service. initialize registers
 * the receiver and the listener, and shutdown removes both.
 */
package com.opera.pi.device_api.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.opera.pi.PI;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class MessageManagerSDK4 extends MessageManager {
    protected static final String ACTION_SEND_SMS = "opera.intent.action.SEND_SMS";
    protected SmsManager mSmsManager = SmsManager.getDefault();
    protected PhoneState mPhoneState = new PhoneState();
    protected SMSSendingStateReceiver mSMSSendingStateReceiver = new SMSSendingStateReceiver();
    /**
     * A random token put into every sent-SMS intent; onReceive ignores any broadcast without it,
     * so broadcasts not built by this instance never consume queued callback data.
     */
    private final String mCallbackToken = Long.toHexString(new SecureRandom().nextLong());

    @Override
    public int sendMessage(Message msg, int msgType, int rawMessaging, int rawMessage) {
        // no destination address given
        int retVal = -4093;
        // With an empty destination list, -4093 is returned whatever the message type.
        if (!msg.destinationAddress.isEmpty()) {
            // Message.Type.get maps an unknown numeric type to UNKNOWN, which falls through to the
            // default branch.
            switch (Message.Type.get(msgType)) {
                case SMS:
                    retVal = sendSMS(msg, rawMessaging, rawMessage);
                    break;
                case MMS:
                    retVal = sendMMS(msg, rawMessaging, rawMessage);
                    break;
                case EMAIL:
                    retVal = sendEMAIL(msg, rawMessaging, rawMessage);
                    break;
                default:
                    // unspecified message type
                    retVal = -4095;
                    break;
            }
        }
        return retVal;
    }

    @Override
    public boolean initialize() {
        // Steps run in order: SmsManager check, then PhoneState, then receiver registration. The
        // first step that fails returns false, and the later steps are not attempted.
        if (null == mSmsManager)
            return false;
        else
            if (! mPhoneState.initialize())
                return false;
        return mSMSSendingStateReceiver.initialize();
    }

    @Override
    public void shutdown() {
        // Each shutdown does nothing if its part was never set up, so calling this after a failed
        // initialize is harmless.
        mSMSSendingStateReceiver.shutdown();
        mPhoneState.shutdown();
    }

    private int sendSMS(Message msg, int rawMessaging, int rawMessage) {
        int retVal;
        // This is checked before the content is validated, so a phone with no service returns
        // -4088 even for a message that SMS could not carry.
        if (!mPhoneState.isInService()) {
            retVal = -4088;
        } else {
            if (!msg.ccAddress.isEmpty() || msg.subject.length() > 0 || !msg.attachments.isEmpty() || !msg.bccAddress.isEmpty()) {
                // an SMS cannot carry CC/BCC addresses, a subject or attachments
                retVal = -4090;
            } else {
                // Queued once per call and before any part is sent, so the data is waiting when
                // the sent broadcast arrives.
                Bundle callbackData = mSMSSendingStateReceiver.pushCallbackData(rawMessaging, rawMessage);
                if (null == callbackData) {
                    // too many messages still wait for their sent broadcast
                    return -1;
                }
                // divideMessage splits the body into parts that each fit one SMS, and the same
                // parts are sent to every recipient.
                ArrayList<String> parts = mSmsManager.divideMessage(msg.body);
                // Stays 0 unless a recipient is rejected; the actual delivery outcome is reported
                // later through the receiver.
                retVal = 0;
                // Counts down so the loop can spot the last recipient. For example, with 2
                // recipients and 3 parts, only index 2 of the second recipient's intent list holds
                // the PendingIntent.
                int recipientsLeft = msg.destinationAddress.size();
                for (String recipient : msg.destinationAddress) {
                    --recipientsLeft;
                    ArrayList<PendingIntent> listOfIntents = new ArrayList<PendingIntent>();
                    // sendMultipartTextMessage takes one sent-intent per part. Only the last part
                    // to the last recipient gets one, so the receiver fires once per message, when
                    // all of it is sent; the other entries are null.
                    for (int i = 0; i < parts.size(); ++i) {
                        Intent sentIntent = new Intent(ACTION_SEND_SMS);
                        sentIntent.setPackage(PI.getContext().getPackageName());
                        sentIntent.putExtra(SMSSendingStateReceiver.CALLBACK_TOKEN, mCallbackToken);
                        // Request code 0 with FLAG_UPDATE_CURRENT makes each call return the same
                        // matching PendingIntent with its extras refreshed, and the token is the
                        // same every time.
                        PendingIntent pi = PendingIntent.getBroadcast(PI.getContext(), 0,
                                sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        listOfIntents.add((0 == recipientsLeft && i == parts.size() - 1) ? pi : null);
                    }
                    try {
                        mSmsManager.sendMultipartTextMessage(recipient, null, parts, listOfIntents,
                                null);
                    } catch (IllegalArgumentException e) {
                        // Stops at the first rejected recipient. Recipients already handed to
                        // SmsManager stay sent; the last part to the last recipient is not, so no
                        // sent broadcast follows and the queued callback data is taken back.
                        mSMSSendingStateReceiver.mCallbackDataQueue.remove(callbackData);
                        retVal = -4094;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Never queues callback data, so no MMS result reaches onSendMessageCallback. The return value
     * only tells whether the activities could be started.
     */
    private int sendMMS(Message msg, int rawMessaging, int rawMessage) {
        int retVal = 0;
        if (!mPhoneState.isInService()) {
            retVal = -4088;
        } else if (msg.attachments.size() > 0) {
            // Only the first attachment is used. One intent is started per recipient, each
            // carrying that file as EXTRA_STREAM with the attachment's MIME type.
            Message.Attachment at = msg.attachments.get(0);
            for (String recipient : msg.destinationAddress) {
                Intent sendIntent = new Intent("android.intent.action.SEND_MSG");
                sendIntent.putExtra("address", recipient);
                sendIntent.putExtra("sms_body", msg.body);
                sendIntent.putExtra("subject", msg.subject);

                Uri uri = Uri.fromFile(new File(at.fullFilename));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType(at.mimeType);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    PI.getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // A missing handler stops the loop, and activities already started for earlier
                    // recipients stay open.
                    retVal = -1;
                    break;
                }
            }
        } else {
            for (String recipient : msg.destinationAddress) {
                // no attachment, so open the messaging app instead
                final Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                // Add extra fields
                sendIntent.putExtra("address", recipient);
                sendIntent.putExtra("sms_body", msg.body);
                sendIntent.putExtra("subject", msg.subject);

                // With this type, ACTION_VIEW resolves to a messaging app's compose screen, which
                // the address, body and subject extras prefill.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    PI.getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    retVal = -1;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Opens a chooser for an ACTION_SEND intent instead of sending directly. A return of 0 only
     * means the chooser started, and no callback follows. Unlike SMS and MMS, it does no service
     * check.
     */
    private int sendEMAIL(Message msg, int rawMessaging, int rawMessage) {
        int retVal = -1;

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Uses the mail MIME type for the chooser, but an attachment's MIME type replaces it when
        // one is present.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, msg.subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg.body);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, msg.destinationAddress.toArray(new String[0]));
        emailIntent.putExtra(Intent.EXTRA_CC, msg.ccAddress.toArray(new String[0]));
        emailIntent.putExtra(Intent.EXTRA_BCC, msg.bccAddress.toArray(new String[0]));

        if (msg.attachments.size() > 0) {
            // Only the first attachment is added; any others are ignored.
            Message.Attachment at = msg.attachments.get(0);
            Uri uri = Uri.fromFile(new File(at.fullFilename));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setType(at.mimeType);
        }

        final Intent i=Intent.createChooser(emailIntent, "Mail:");
        // we need ACTIVITY_NEW_TASK since the activity is started from a non-activity context
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PI.getContext().startActivity(i);
            retVal = 0;
        } catch (ActivityNotFoundException e) {
            retVal = -1;
        }

        return retVal;
    }

    /**
     * Matches sent-SMS broadcasts to queued native pointers in FIFO order, consuming one queue
     * entry per accepted broadcast. It must be registered through initialize before any broadcast
     * can reach it.
     */
    class SMSSendingStateReceiver extends BroadcastReceiver {
        protected static final String RAW_MESSAGE_PTR = "RAW_MESSAGE_PTR";
        protected static final String RAW_MESSAGING_PTR = "RAW_MESSAGING_PTR";
        protected static final String CALLBACK_TOKEN = "CALLBACK_TOKEN";

        /**
         * Holds at most 31 pending entries. offer() on a full ArrayBlockingQueue returns false.
         */
        protected ArrayBlockingQueue<Bundle> mCallbackDataQueue =
            new ArrayBlockingQueue<Bundle>(31);

        private boolean mRegistered;

        public SMSSendingStateReceiver() {
            super();

            mRegistered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or one without this instance's token, returns early and leaves the
            // queue untouched.
            if (null == intent || !mCallbackToken.equals(intent.getStringExtra(CALLBACK_TOKEN))) {
                return;
            }
            // poll returns null on an empty queue, and then the broadcast is dropped with no
            // callback.
            Bundle b = mCallbackDataQueue.poll();
            if (null != b) {
                // -1 marks a missing key. An entry that lacks either pointer is still removed from
                // the queue, but no callback is made for it.
                int rawMessaging = b.getInt(RAW_MESSAGING_PTR, -1);
                if (-1 != rawMessaging) {
                    int rawMessage = b.getInt(RAW_MESSAGE_PTR, -1);
                    if (-1 != rawMessage) {
                        int resultCode;
                        // RESULT_OK maps to 0, the four listed SmsManager errors map to -1, and
                        // any other code maps to -4094.
                        switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            resultCode = 0;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            resultCode = -1;
                            break;
                        default:
                            resultCode = -4094;
                            break;
                        }
                        onSendMessageCallback(rawMessaging, rawMessage, resultCode);
                    }
                }
            }
        }

        /**
         * Registers at most once; repeated calls return true without registering again.
         */
        public boolean initialize() {
            if (! mRegistered) {
                PI.getContext().registerReceiver(this, new IntentFilter(ACTION_SEND_SMS));
                mRegistered = true;
            }

            return mRegistered;
        }

        public void shutdown() {
            if (mRegistered) {
                PI.getContext().unregisterReceiver(this);
                mRegistered = false;
            }
        }

        /**
         * @return the queued entry, or null when the queue is full
         */
        public Bundle pushCallbackData(int rawMessaging, int rawMessage) {
            // every sent message triggers this BroadcastReceiver once; a FIFO hands out
            // the callback data in the order it was pushed
            Bundle b = new Bundle();
            b.putInt(RAW_MESSAGING_PTR, rawMessaging);
            b.putInt(RAW_MESSAGE_PTR, rawMessage);

            // offer fails instead of blocking when 31 entries are pending, and sendSMS then
            // returns -1 without sending anything.
            return mCallbackDataQueue.offer(b) ? b : null;
        }
    }

    /**
     * Caches the radio's service state from a PhoneStateListener. The state starts as
     * STATE_POWER_OFF, so isInService reports false until the first service-state callback runs.
     */
    class PhoneState {
        private int mServiceState;
        private TelephonyManager mTelephonyManager;
        private PhoneStateListener mListener;

        public PhoneState() {
            super();

            mServiceState = ServiceState.STATE_POWER_OFF;
            mTelephonyManager = (TelephonyManager)PI.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

        }

        public boolean isInService() {
            // first check for enabled airplane mode
            if (Settings.System.getInt(PI.getContext().getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                return false;
            }

            return ServiceState.STATE_IN_SERVICE == mServiceState;
        }

        public boolean initialize() {
            if (null == mTelephonyManager)
                return false;

            // The listener is created and registered on the PI handler's thread, so initialize
            // returns true before listening has started. The null check keeps repeated initialize
            // tasks to a single listener.
            PI.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (null == mListener) {
                        mListener = new PhoneStateListener() {
                            @Override
                            public void onServiceStateChanged(ServiceState serviceState) {
                                // Stores the state constant that isInService compares with
                                // STATE_IN_SERVICE.
                                mServiceState = serviceState.getState();
                            }
                        };
                        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                    }
                }
            });
            return true;
        }

        public void shutdown() {
            if (null != mTelephonyManager)
                PI.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != mListener) {
                            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
                            mListener = null;
                        }
                    }
                });
        }
    }
}
