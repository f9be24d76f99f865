/*
 * Checks that TelephonyNetworkInfo writes radio-enabled, roaming and bearer values into the Device
 * cache under "TelephonyNetworkInfo", both at creation and on each service-state change, until
 * shutdown.
 */
package com.opera.pi.device_api.telephonynetworkinfo;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.pi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TelephonyNetworkInfoTest {
    @Test
    public void radioEnabledRoamingAndBearer() {
        Context app = Device.startApp().getApplicationContext();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);

        TelephonyNetworkInfo info = TelephonyNetworkInfo.createInstance();
        Map<String, Object> c = cache("TelephonyNetworkInfo");
        // Before any service state arrives the radio reads 0, while EDGE already maps to bearer 2.
        assertEquals(0, c.get("IS_RADIO_ENABLED"));
        assertEquals(0, c.get("IS_ROAMING"));
        assertEquals(2, c.get("RADIO_DATA_BEARER"));
        Device.idle();

        // Network type paired with the cached bearer code, for example GPRS to 1 and LTE to 8;
        // each new type is read when a service state is delivered.
        int[][] bearers = {{TelephonyManager.NETWORK_TYPE_GPRS, 1}, {TelephonyManager.NETWORK_TYPE_UMTS, 6},
                {TelephonyManager.NETWORK_TYPE_HSPA, 7}, {TelephonyManager.NETWORK_TYPE_EVDO_A, 4},
                {TelephonyManager.NETWORK_TYPE_1xRTT, 9}, {TelephonyManager.NETWORK_TYPE_LTE, 8}};
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        for (int[] bearer : bearers) {
            phone.setNetworkType(bearer[0]);
            phone.setServiceState(state);
            assertEquals(bearer[1], c.get("RADIO_DATA_BEARER"));
        }
        // An in-service state sets the radio to 1.
        assertEquals(1, c.get("IS_RADIO_ENABLED"));

        // Both the phone's roaming flag and the state's roaming flag are set before IS_ROAMING
        // becomes 1.
        phone.setIsNetworkRoaming(true);
        state.setRoaming(true);
        phone.setServiceState(state);
        assertEquals(1, c.get("IS_ROAMING"));

        state.setState(ServiceState.STATE_POWER_OFF);
        phone.setServiceState(state);
        // STATE_POWER_OFF sets the radio back to 0.
        assertEquals(0, c.get("IS_RADIO_ENABLED"));
        info.shutdown();
        // A change that comes before the posted listener removal has run writes nothing.
        phone.setServiceState(state);
        Device.idle();
    }
}
