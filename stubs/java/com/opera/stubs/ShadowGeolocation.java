// Stand-in for the engine's geolocation callbacks (Geolocation natives): keeps the locations,
// radio readings and wifi scan entries it receives; signalWifiData hands out a token that
// pushWifiData returns for as many entries as were announced, then 0.
package com.opera.stubs;

import com.opera.pi.device_api.geolocation.Geolocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Geolocation.class)
public class ShadowGeolocation {
    /** Each as {hasAltitude, hasBearing, hasSpeed, hasAccuracy, latitude, longitude, altitude, accuracy, bearing, speed}. */
    public static final List<Object[]> locations = Collections.synchronizedList(new ArrayList<Object[]>());
    /** Each as {type, operator, origin mnc, origin mcc, cell id, lac, mnc, mcc, asu, timing advance}. */
    public static final List<Object[]> radioData = Collections.synchronizedList(new ArrayList<Object[]>());
    /** Wifi entries by token, each as {bssid, ssid, frequency, level}. */
    public static final Map<Integer, List<Object[]>> wifiData = Collections.synchronizedMap(new HashMap<Integer, List<Object[]>>());
    private static final Map<Integer, Integer> announced = new HashMap<Integer, Integer>();
    private static int lastToken;

    @Implementation
    protected static synchronized int signalWifiData(int n_data) {
        lastToken++;
        announced.put(lastToken, n_data);
        wifiData.put(lastToken, Collections.synchronizedList(new ArrayList<Object[]>()));
        return lastToken;
    }

    @Implementation
    protected static synchronized int pushWifiData(int token, String bssid, String ssid, int frequency, int signal_level) {
        List<Object[]> entries = wifiData.get(token);
        if (entries == null || entries.size() >= announced.get(token)) {
            return 0;
        }
        entries.add(new Object[] {bssid, ssid, frequency, signal_level});
        return token;
    }

    @Implementation
    protected static void updatedRadioData(int type, String networkOperator, int origin_mnc, int origin_mcc,
            long cid, int lac, int mnc, int mcc, int asu, int timing_advance) {
        radioData.add(new Object[] {type, networkOperator, origin_mnc, origin_mcc, cid, lac, mnc, mcc, asu, timing_advance});
    }

    @Implementation
    protected static void updatedLocation(boolean hasAltitude, boolean hasBearing, boolean hasSpeed, boolean hasAccuracy,
            double latitude, double longitude, double alltitude, float accuracy, float bearing, float speed) {
        locations.add(new Object[] {hasAltitude, hasBearing, hasSpeed, hasAccuracy, latitude, longitude, alltitude,
                accuracy, bearing, speed});
    }

    @Resetter
    public static synchronized void reset() {
        locations.clear();
        radioData.clear();
        wifiData.clear();
        announced.clear();
        lastToken = 0;
    }
}
