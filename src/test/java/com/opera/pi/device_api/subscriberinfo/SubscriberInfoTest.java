/*
 * Checks that SubscriberInfo writes operator name, MSISDN and IMSI into the Device cache under
 * "SubscriberInfo". Placeholder strings stand in for the number and IMSI while the SIM is not
 * ready or the phone roams. A service-state change makes the values be read again.
 */
package com.opera.pi.device_api.subscriberinfo;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.pi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubscriberInfoTest {
    @Test
    public void operatorMsisdnAndImsiWithPlaceholdersWhileTheSimIsNotReady() {
        Context app = Device.startApp().getApplicationContext();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setNetworkOperatorName("Carrier");
        phone.setLine1Number("+15550100");
        phone.setSubscriberId("310260000000001");
        // The SIM is absent at creation, so the set number and subscriber id are not yet exposed.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);

        SubscriberInfo info = SubscriberInfo.createInstance();
        Map<String, Object> c = cache("SubscriberInfo");
        assertEquals("Carrier", c.get("OperatorName"));
        assertEquals("FAKE-SUBSCRIBER-MSISDN", c.get("SubscriberMSISDN"));
        assertEquals("FAKE-SUBSCRIBER-IMSI", c.get("SubscriberIMSI"));

        // The SIM becomes ready; the next service state makes the values read again.
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // Idled so the listener is in place before the service state arrives.
        Device.idle();
        phone.setServiceState(new ServiceState());
        // Advances the main looper three seconds so work posted with a delay after the service
        // state runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("+15550100", c.get("SubscriberMSISDN"));
        assertEquals("310260000000001", c.get("SubscriberIMSI"));

        // Roaming hides the number again.
        phone.setIsNetworkRoaming(true);
        // updateAll rereads at once, without waiting for a telephony event.
        info.updateAll();
        assertEquals("FAKE-SUBSCRIBER-MSISDN", c.get("SubscriberMSISDN"));
        info.shutdown();
    }
}
