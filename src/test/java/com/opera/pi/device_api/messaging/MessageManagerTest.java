/*
 * Exercises MessageManager.sendMessage for SMS, MMS and email, its return codes, and the
 * sent-result callbacks recorded in ShadowMessageManager.callbacks. setUp puts the phone in
 * service before createInstance and idles, so the manager starts with that state. SMS is sent as
 * multipart text through SmsManager, and each message calls back once with the two ids it was
 * given plus 0 or -1. MMS and email start activities instead of sending.
 */
package com.opera.pi.device_api.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.opera.pi.Device;
import com.opera.stubs.ShadowMessageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private Application app;
    private ShadowTelephonyManager phone;
    private MessageManager manager;

    @Before
    public void setUp() {
        app = Device.startApp().getApplication();
        // Callbacks are static, so rows from earlier tests are cleared first.
        ShadowMessageManager.reset();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        setServiceState(ServiceState.STATE_IN_SERVICE);
        manager = MessageManager.createInstance();
        Device.idle();
    }

    private void setServiceState(int state) {
        ServiceState s = new ServiceState();
        s.setState(state);
        phone.setServiceState(s);
    }

    /**
     * Attribute ids, as messageAttributesAndTypes shows: 0 subject, 1 body, 2 cc, 3 bcc, 4
     * destination; a null to leaves the message with no recipient.
     */
    private static Message message(String to, String body) {
        Message m = MessageManager.createMessageObject();
        m.addAttribute(0, "");
        m.addAttribute(1, body);
        if (to != null) {
            m.addAttribute(4, to);
        }
        return m;
    }

    @Test
    public void smsGoesThroughSmsManagerAndItsSentResultCallsBack() throws Exception {
        // Type 0 is SMS; 11 and 22 come back as the first two values of the callback.
        assertEquals(0, manager.sendMessage(message("+15550100", "hello"), 0, 11, 22));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550100", sent.getDestinationAddress());
        assertEquals("hello", sent.getParts().get(0));
        // RESULT_OK reported for the part becomes 0 in the callback, and RESULT_ERROR_RADIO_OFF
        // below becomes -1.
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        Device.idle();
        assertArrayEquals(new int[] {11, 22, 0}, ShadowMessageManager.callbacks.get(0));

        assertEquals(0, manager.sendMessage(message("+15550100", "again"), 0, 11, 23));
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(SmsManager.RESULT_ERROR_RADIO_OFF);
        Device.idle();
        assertArrayEquals(new int[] {11, 23, -1}, ShadowMessageManager.callbacks.get(1));
    }

    @Test
    public void eachSmsCallsBackOnceWhenAllItsPartsAreSent() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // "long " repeated 40 times is 200 characters, which the test treats as two parts.
        assertEquals(0, manager.sendMessage(message("+15550100", "long ".repeat(40)), 0, 11, 30));
        ShadowSmsManager.TextMultipartParams twoParts = sms.getLastSentMultipartTextMessageParams();
        // An empty recipient returns -4094 and never calls back.
        assertEquals(-4094, manager.sendMessage(message("", "to nobody"), 0, 11, 31));
        assertEquals(0, manager.sendMessage(message("+15550101", "short"), 0, 11, 32));
        ShadowSmsManager.TextMultipartParams onePart = sms.getLastSentMultipartTextMessageParams();
        // The long message reports -1 because one of its parts failed. It calls back only after
        // both parts have reported, so three sends give exactly two callbacks.
        sent(twoParts, Activity.RESULT_OK, SmsManager.RESULT_ERROR_RADIO_OFF);
        sent(onePart, Activity.RESULT_OK);
        Device.idle();
        assertArrayEquals(new int[] {11, 30, -1}, ShadowMessageManager.callbacks.get(0));
        assertArrayEquals(new int[] {11, 32, 0}, ShadowMessageManager.callbacks.get(1));
        assertEquals(2, ShadowMessageManager.callbacks.size());

        // With the earlier sends settled, 31 unanswered sends are accepted and the 32nd returns
        // -1.
        for (int i = 0; i < 31; i++) {
            assertEquals(0, manager.sendMessage(message("+15550100", "waiting"), 0, 11, i));
        }
        assertEquals(-1, manager.sendMessage(message("+15550100", "one too many"), 0, 11, 31));
    }

    /** The phone reports each part that asked for it as sent, with the given results. */
    private static void sent(ShadowSmsManager.TextMultipartParams params, int... results) throws Exception {
        for (int i = 0; i < results.length; i++) {
            PendingIntent intent = params.getSentIntents().get(i);
            if (intent != null) {
                intent.send(results[i]);
            }
        }
    }

    @Test
    public void mmsAndEmailStartTheirActivities() {
        Message mms = message("+15550100", "look");
        mms.addAttachment("/sdcard/DCIM/cat.jpg", "image/jpeg");
        // Type 1 with an attachment starts SEND_MSG typed with the attachment's MIME type and
        // carrying the recipient as "address".
        assertEquals(0, manager.sendMessage(mms, 1, 1, 2));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.SEND_MSG", started.getAction());
        assertEquals("image/jpeg", started.getType());
        assertEquals("+15550100", started.getStringExtra("address"));

        assertEquals(0, manager.sendMessage(message("+15550100", "text only"), 1, 1, 2));
        // Without an attachment, the MMS intent has the type vnd.android-dir/mms-sms.
        assertEquals("vnd.android-dir/mms-sms", shadowOf(app).getNextStartedActivity().getType());

        Message mail = message("ada@example.org", "hi");
        mail.addAttribute(2, "charles@example.org");
        // Type 2 is wrapped in a chooser; the destination becomes EXTRA_EMAIL and attribute 2
        // becomes EXTRA_CC.
        assertEquals(0, manager.sendMessage(mail, 2, 1, 2));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertArrayEquals(new String[] {"ada@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"charles@example.org"}, email.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void errorCodes() {
        // A missing recipient is reported before the type is checked: -4093 even for unknown type
        // 7, while type 3 with a recipient gives -4095.
        assertEquals(-4093, manager.sendMessage(message(null, "nobody"), 0, 1, 2));
        assertEquals(-4093, manager.sendMessage(message(null, "nobody"), 7, 1, 2));
        assertEquals(-4095, manager.sendMessage(message("+15550100", "?"), 3, 1, 2));
        Message withCc = message("+15550100", "sms with cc");
        withCc.addAttribute(2, "+15550101");
        // SMS refuses a cc address with -4090.
        assertEquals(-4090, manager.sendMessage(withCc, 0, 1, 2));
        setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        // Out of service, both SMS and MMS return -4088.
        assertEquals(-4088, manager.sendMessage(message("+15550100", "no signal"), 0, 1, 2));
        assertEquals(-4088, manager.sendMessage(message("+15550100", "no signal"), 1, 1, 2));
    }

    @Test
    public void messageAttributesAndTypes() {
        Message m = new Message();
        assertEquals(0, m.addAttribute(0, "subject"));
        assertEquals(0, m.addAttribute(1, "body"));
        assertEquals(0, m.addAttribute(3, "bcc"));
        assertEquals(0, m.addAttribute(4, "to"));
        // The same destination added twice is kept twice, so the size below is 2.
        assertEquals(0, m.addAttribute(4, "to"));
        // Ids outside 0 to 4 return -1 and store nothing.
        assertEquals(-1, m.addAttribute(5, "unknown"));
        assertEquals(-1, m.addAttribute(-1, "unknown"));
        assertEquals("subject", m.subject);
        assertEquals("body", m.body);
        assertEquals(2, m.destinationAddress.size());
        assertEquals(1, m.bccAddress.size());
        assertEquals(0, m.ccAddress.size());
        assertEquals(Message.Type.MMS, Message.Type.get(1));
        assertEquals(Message.Type.EMAIL, Message.Type.get(2));
        assertEquals(Message.Type.UNKNOWN, Message.Type.get(42));
    }
}
