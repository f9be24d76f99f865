/*
 * Checks that Geolocation passes GPS fixes, cell radio data and Wi-Fi scan results to the engine,
 * as recorded in the ShadowGeolocation lists, and that each stop call ends its flow. Every test
 * starts the app and clears the static instance so a fresh Geolocation is built. Device.idle runs
 * posted work before the recorded values are read.
 */
package com.opera.pi.device_api.geolocation;

import static com.opera.stubs.ShadowGeolocation.locations;
import static com.opera.stubs.ShadowGeolocation.radioData;
import static com.opera.stubs.ShadowGeolocation.wifiData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.opera.pi.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Device.startApp();
        // Geolocation.instance is static and would otherwise carry listeners over from an earlier
        // test.
        Geolocation.instance = null;
    }

    @Test
    public void gpsFixReachesTheEngineUntilStopped() {
        // 0 means the GPS listener was started; the fix simulated below must reach it.
        assertEquals(0, Geolocation.updateGPSLocation());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(5f);
        shadowOf(lm).simulateLocation(fix);
        Device.idle();
        // One row per fix: three false flags and one true, latitude 59.91, longitude 10.75,
        // altitude 0.0, accuracy 5f, then two 0f values.
        assertArrayEquals(new Object[] {false, false, false, true, 59.91, 10.75, 0.0, 5f, 0f, 0f}, locations.get(0));

        Geolocation.stopGPS();
        shadowOf(lm).simulateLocation(fix);
        Device.idle();
        // After stopGPS the same fix adds no row.
        assertEquals(1, locations.size());
    }

    @Test
    public void radioDataReachesTheEngineUntilStopped() {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        assertEquals(0, Geolocation.updateRadioData());
        // Idled so the telephony listener is registered before the changes below are pushed.
        Device.idle();

        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 56789);
        tm.setCellLocation(cell);
        ServiceState state = new ServiceState();
        state.setOperatorName("Carrier", "Car", "310260");
        tm.setServiceState(state);
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build())).build());
        // Each telephony change adds its own row; the cell location fills in cid 56789 as a long
        // and lac 1234, and everything else stays -1.
        assertArrayEquals(new Object[] {0, null, -1, -1, 56789L, 1234, -1, -1, -1, -1}, radioData.get(0));
        // Operator numeric "310260" is split into its first three digits, 310, and the rest, 260;
        // when not roaming, both pairs carry 260 then 310.
        assertArrayEquals(new Object[] {0, "Carrier", 260, 310, -1L, -1, 260, 310, -1, -1}, radioData.get(1));
        // The signal-strength change alone carries the GSM rssi, -89.
        assertArrayEquals(new Object[] {0, null, -1, -1, -1L, -1, -1, -1, -89, -1}, radioData.get(2));

        // Roaming: the serving network is not the home network, so the origin stays unknown.
        state.setRoaming(true);
        tm.setServiceState(state);
        assertArrayEquals(new Object[] {0, "Carrier", -1, -1, -1L, -1, 260, 310, -1, -1}, radioData.get(3));

        // Out of service: no operator numeric, so MCC and MNC stay unknown.
        tm.setServiceState(new ServiceState());
        assertArrayEquals(new Object[] {0, null, -1, -1, -1L, -1, -1, -1, -1, -1}, radioData.get(4));

        Geolocation.stopRadio();
        Device.idle();
        tm.setServiceState(state);
        // After stopRadio, a further service state adds no sixth row.
        assertEquals(5, radioData.size());
    }

    @Test
    public void wifiScanResultsReachTheEngineUntilStopped() {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // BSSIDs are given lower-case with colons, and SSIDs wrapped in quotes, as the platform
        // reports them.
        shadowOf(wm).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setBssid("aa:bb:cc:dd:ee:ff").setSsid("\"home\"").setFrequency(2412).setRssi(-40).build(),
                new WifiScanResultBuilder().setBssid("00:11:22:33:44:55").setSsid("\"cafe\"").setFrequency(5180).setRssi(-70).build()));
        assertEquals(0, Geolocation.updateWifiData());
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Device.idle();
        // The entry at 1, filled by the scan broadcast, holds both results in scan order.
        assertEquals(2, wifiData.get(1).size());
        // The BSSID is upper-cased with dashes for colons and the SSID quotes are stripped;
        // frequency and rssi pass through unchanged.
        assertArrayEquals(new Object[] {"AA-BB-CC-DD-EE-FF", "home", 2412, -40}, wifiData.get(1).get(0));
        assertArrayEquals(new Object[] {"00-11-22-33-44-55", "cafe", 5180, -70}, wifiData.get(1).get(1));

        Geolocation.stopWifi();
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Device.idle();
        // After stopWifi, the broadcast adds nothing, and wifiData holds one entry.
        assertEquals(1, wifiData.size());
    }
}
