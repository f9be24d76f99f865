/*
 * A static bridge between native code and a platform location provider. Native code calls the
 * update methods to start GPS, radio or Wi-Fi collection and the stop methods to end it. The
 * provider's callbacks then call the updated methods, which turn platform objects into primitive
 * arguments for the native methods. The provider is created and configured lazily on the first
 * update call and kept in one shared static field. Update methods return the provider's result, -1
 * when an exception is thrown, or -9 when no provider could be configured.
 */
package com.opera.pi.device_api.geolocation;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Build;

import com.opera.Log;

import java.util.Iterator;
import java.util.List;

public class Geolocation {
    private static final String LOG_TAG = "OpGeoloc";
    /**
     * Shared provider. It stays null until configure() succeeds, so every update call retries
     * setup until one attempt works.
     */
    static GeolocationDataProvider instance = null;

    /**
     * The provider is created by reflection only on ECLAIR or newer. On older releases instance
     * stays null, so the configure() call throws and the catch leaves the method returning false.
     * A provider whose configure() returns false is dropped the same way.
     */
    public static boolean isConfigured() {
        if (instance == null)
            try {
                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                    instance = (GeolocationDataProvider)  Class.forName("com.opera.pi.device_api.geolocation.GeolocationDataProviderSDK5").newInstance();

                if (!instance.configure())
                    instance = null;

            } catch (Exception e) {
                Log.d(LOG_TAG, "Geolocation.isConfigured(): " + e.toString());
                instance = null;
            }
        return instance != null;
    }

    /*
     *  return: -  0 : success
     *          - -1 : fail
     *          - -9 : not available
     */
    public static int updateGPSLocation() {
        int retval = 0;
        try {
            if (isConfigured())
                retval = instance.getGPSPosition();
            else
                retval = -9;
        } catch (Exception e) {
            Log.d(LOG_TAG,"Geolocation.updateGPSLocation(): -1 "+ e.toString());
            retval = -1;
        }
        return retval;
    }
    /**
     * This is a no-op when no provider was ever configured, so stopping before starting does
     * nothing.
     */
    public static void stopGPS() {
        if (instance != null)
            instance.stopGPSPosition();
    }

    /*
     *  return: -  0 : success
     *          - -1 : fail
     *          - -9 : not available
     */
    public static int updateRadioData() {
        int retval = 0;
        try {
            if (isConfigured())
                retval = instance.getRadioData();
            else
                retval = -9;
        } catch (Exception e) {
            Log.d(LOG_TAG,"Geolocation.updateRadioData(): -1 "+ e.toString());
            retval = -1;
        }
        return retval;
    }
    /**
     * Unpacks one radio record into the native call; strength and distance fill the last two
     * native arguments. Any throwable, including one from a null record, is logged and dropped so
     * no exception reaches the provider callback that called this.
     */
    public static void updatedRadioData(GeolocationRadioData rdata) {
        try {
            updatedRadioData( rdata.getType().intCode(), rdata.getOperatorName(),
                    rdata.getOrigin_mnc(), rdata.getOrigin_mcc(), rdata.getCellId(),
                    rdata.getLac(), rdata.getMnc(), rdata.getMcc(),
                    rdata.getStrength(), rdata.getDistance()
            );
        }
        catch (Throwable t) {
            Log.d(LOG_TAG,"updatedRadioData " + t.toString());
        }
    }
    public static void stopRadio() {
        if (instance != null)
            instance.stopRadio();
    }

    public static void updatedLocation(Location location) {
        try {
            // A null location is sent when every location listener has been disabled. It is passed
            // with all has-flags false and the fixed values below.
            if (location == null)
                updatedLocation(false, false, false, false, 666, 666, 0, 0, 0, 0);
            else
                updatedLocation(
                    location.hasAltitude(),  location.hasBearing(),
                    location.hasSpeed(), location.hasAccuracy(),
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.getAccuracy(),location.getBearing(), location.getSpeed() );
        }
        catch (Throwable t) {
            Log.d(LOG_TAG,"updatedLocation " + t.toString());
        }
    }
    public static int updateWifiData() {
        int retval = 0;
        try {
            if (isConfigured())
                retval = instance.getWifiData();
            else
                retval = -9;
        } catch (Exception e) {
            Log.d(LOG_TAG,"Geolocation.updateWifiData(): -1 "+ e.toString());
            retval = -1;
        }
        return retval;
    }
    /**
     * Streams scan results to native code one entry at a time, so the native side never receives
     * the list as a whole.
     */
    public static void updatedWifiData(List<ScanResult> sr_list) {
        try {
            Iterator<ScanResult> ri = sr_list.iterator();
            ScanResult  sr;
            // Native code first learns the count and returns a token, and each push returns the
            // next token. A zero token ends the loop even if results remain. An empty list sends a
            // count of 0 and pushes nothing.
            int token = signalWifiData(sr_list.size());
            while(token != 0 && ri.hasNext()) {
                sr = ri.next();
                // BSSIDs are normalised before the push, e.g. 0a:1b:2c:3d:4e:5f becomes
                // 0A-1B-2C-3D-4E-5F.
                token = pushWifiData(token, sr.BSSID.toUpperCase().replace(':', '-'), sr.SSID, sr.frequency, sr.level);
            }
        }
        catch (Throwable t) { Log.d(LOG_TAG,t.toString()); }
    }

    public static void stopWifi() {
        if (instance != null)
            instance.stopWifi();
    }

	 private native static int signalWifiData( int n_data );
	 private native static int pushWifiData(
		int token,
		String bssid,
		String ssid,
		int frequency,
		int signal_level
	 );
     private native static void updatedRadioData(int type,
             String networkOperator, int origin_mnc, int origin_mcc,
             long cid, int lac, int mnc, int mcc,
             int asu, int timing_advance);
 private native static void updatedLocation(boolean hasAltitude,  boolean hasBearing,
         boolean hasSpeed, boolean hasAccuracy,
         double latitude, double longitude, double alltitude,
         float accuracy, float bearing, float speed);

}
