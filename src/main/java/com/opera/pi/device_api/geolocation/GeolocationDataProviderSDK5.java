/*
 * An Android provider that gathers GPS fixes, cell radio data and Wi-Fi scan results and forwards
 * each event to Geolocation's static updated methods. configure() must run first to fetch the
 * location and telephony services, which the GPS and radio start methods check. Each source is
 * started by a get method and stopped by its stop method. The field holding its listener or
 * receiver also serves as the running marker, where null means not registered. Those fields are
 * changed under the provider's lock, which is shared by platform callbacks and the handler-posted
 * radio task.
 */
package com.opera.pi.device_api.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.opera.pi.PI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeolocationDataProviderSDK5 extends Object implements GeolocationDataProvider {

    /**
     * Passes itself along with each location event, so the provider can tell which registration a
     * disabled-provider event belongs to.
     */
    class ListenerInstance implements LocationListener{
        public void onLocationChanged(Location l) {
            GeolocationDataProviderSDK5.this.onLocationChanged(this, l);
        }
        public void onProviderDisabled(String p) {
            GeolocationDataProviderSDK5.this.onProviderDisabled(this);
        }
        public void onProviderEnabled(String p) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
    /**
     * Relays the three telephony events that getRadioData subscribes to.
     */
    class PhoneListenerInstance extends PhoneStateListener {
        @Override
        public void onCellLocationChanged(CellLocation l) {
            GeolocationDataProviderSDK5.this.onCellLocationChanged(l);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            GeolocationDataProviderSDK5.this.onServiceStateChanged(serviceState);
        }
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            GeolocationDataProviderSDK5.this.onSignalStrengthsChanged(signalStrength);
        }
    }
    private final static String LOG_TAG = "Geo5";

    private LocationManager locationManager = null;
    /**
     * Non-null only while registered for GPS updates.
     */
    ListenerInstance gpsListener = null;
    ListenerInstance radioListener = null;
    private BroadcastReceiver wifiBroadcastReceiver = null;
    private TelephonyManager telephonyManager = null;

    private PhoneStateListener phoneStateListener = null;
    /**
     * Reuses one phone listener, so a later LISTEN_NONE call unregisters the same object that was
     * registered.
     */
    private PhoneStateListener spawnPhoneSTateListener() {
        if (phoneStateListener == null)
            phoneStateListener = new PhoneListenerInstance();
        return phoneStateListener;
    }

    public int getGPSPosition() {
        int retval = 0;
        if (locationManager == null)
            retval = -9;
        else {
            if (gpsListener == null) synchronized (this) { /* onProviderDisabled() might deallocate it! */
                gpsListener = new ListenerInstance();
                // Updates come at most about every 30 s whatever the distance moved, and are
                // delivered on the main looper. If registering throws (no GPS provider, no
                // permission), the field is cleared so that a later call tries again.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            30000, // minTime
                            0,     // minDistance
                            gpsListener,
                            Looper.getMainLooper());
                } catch (RuntimeException e) {
                    gpsListener = null;
                    throw e;
                }
            }
        }
        return retval;
    }
    public void onLocationChanged(ListenerInstance who, Location l) {
        Geolocation.updatedLocation(l);
    }
    public void onProviderDisabled(ListenerInstance who) {
        boolean updateStatus = false;
        // Matching is by identity, so only the listener that reported the disabled provider is
        // unregistered and cleared.
        if (who != null && who == gpsListener) synchronized (this) {
        	locationManager.removeUpdates(who);
            gpsListener = null;
        	updateStatus = true;
        }
        else if (who != null && who == radioListener) synchronized (this) {
        	locationManager.removeUpdates(who);
            radioListener = null;
        	updateStatus = true;
        }
        // Native code is told the location is lost only when this call removed a listener and
        // neither listener remains. A late event from an already removed listener therefore sends
        // nothing.
        if (gpsListener == null && radioListener == null && updateStatus) {
            Geolocation.updatedLocation(null);
        }
    }

    /**
     * Returns true if at least one of the two services is available. A null context throws, and
     * Geolocation.isConfigured catches that.
     */
    public boolean configure() throws NullPointerException {

        if (locationManager == null)
            locationManager = (LocationManager) PI.getContext().
                    getSystemService(Context.LOCATION_SERVICE);

        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) PI.getContext().
                    getSystemService(Context.TELEPHONY_SERVICE);

        return  (locationManager != null || telephonyManager != null);
    }

    public void stopGPSPosition() {
        if (locationManager != null) {
            // The field is cleared before updates are removed, so a late onProviderDisabled from
            // this listener no longer matches and sends nothing.
            if (gpsListener != null) synchronized(this) { /* onProviderDisabled() might deallocate it! */
                ListenerInstance l = gpsListener;
                gpsListener = null;
                locationManager.removeUpdates(l);
            }
            // Stopping GPS also removes the radio location listener if one is registered.
            if (radioListener != null) synchronized(this) {
                ListenerInstance l = radioListener;
                radioListener = null;
                locationManager.removeUpdates(l);
            }
        }
    }
    /**
     * Registration happens on PI's handler thread, and this method returns 0 as soon as the task
     * is posted. The result therefore only says that a telephony service exists, and failures
     * inside the task are swallowed.
     */
    private int listenForRadioData(final int what) {
        if (telephonyManager == null)
            return -9;
        final GeolocationDataProviderSDK5 provider = this;
        PI.getHandler().post(new Runnable() { public void run() { synchronized(provider) {
            try {
            if (what != PhoneStateListener.LISTEN_NONE)
                provider.spawnPhoneSTateListener();
            if (provider.phoneStateListener != null) {
                if (telephonyManager != null) {
                    PhoneStateListener psl = provider.phoneStateListener;
                    // For LISTEN_NONE the field is cleared before listen() unregisters the
                    // listener, so the next start builds a fresh one.
                    if (what == PhoneStateListener.LISTEN_NONE)
                        provider.phoneStateListener = null;
                    telephonyManager.listen(psl, what);
                }
            }
            } catch (Throwable t) {}
        }}});
        return 0;
    }

    @Override
    public int getRadioData() {
        return listenForRadioData(PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void stopRadio() {
        // Skips posting when no listener exists. The check runs on the calling thread, before any
        // posted task has run.
        if (telephonyManager != null && phoneStateListener != null)
            listenForRadioData(PhoneStateListener.LISTEN_NONE);
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // GSM strength is in ASU from 0 to 31, with 99 meaning unknown. It becomes dBm as -113 + 2
        // * asu, e.g. asu 10 gives -93 dBm. Only the strength is set in this record.
        if (signalStrength.isGsm() && signalStrength.getGsmSignalStrength() != 99) {
            GeolocationRadioData rdata = new GeolocationRadioData();
            rdata.setStrength(-113 + 2 * signalStrength.getGsmSignalStrength());
            Geolocation.updatedRadioData(rdata);
        }
    }
    public void onServiceStateChanged(ServiceState serviceState) {
        boolean isForeign = serviceState.getRoaming();

        GeolocationRadioData rdata = new GeolocationRadioData();

        // The operator numeric is 3 MCC digits followed by 2 or 3 MNC digits. For example, 310260
        // parses to MCC 310 and MNC 260, and 26201 parses to MCC 262 and MNC 1.
        Pattern p = Pattern.compile("^(\\d{3})(\\d{2,3})$");
        String numeric = serviceState.getOperatorNumeric();
        Matcher m = p.matcher(numeric != null ? numeric : "");
        // Without an operator numeric (out of service), without a match, or if parsing fails, MCC
        // and MNC keep the initial values of GeolocationRadioData.
        if (m.matches()) {
            try { rdata.setMcc( Integer.parseInt(m.group(1))); } catch (Exception e) {}
            try { rdata.setMnc( Integer.parseInt(m.group(2))); } catch (Exception e) {}
        }
        // Home MCC and MNC are copied from the current ones only when not roaming. While roaming
        // they keep their initial values.
        if ( !isForeign ) {
            rdata.setOrigin_mcc( rdata.getMcc() );
            rdata.setOrigin_mnc( rdata.getMnc() );
        }
        rdata.setOperatorName(serviceState.getOperatorAlphaLong());

        Geolocation.updatedRadioData(rdata);
    }

    public void onCellLocationChanged(CellLocation l) {
        // Only GSM cells are reported; other cell location types send nothing.
        if (l instanceof GsmCellLocation) {
            GsmCellLocation gcl = (GsmCellLocation) l;
            GeolocationRadioData rdata = new GeolocationRadioData();
            rdata.setCellId(gcl.getCid());
            rdata.setLac(gcl.getLac());
            Geolocation.updatedRadioData(rdata);
        }
    }

    @Override
    public int getWifiData() {
        // Registers a single receiver for scan-result broadcasts. It does not start a scan, so
        // data arrives only when some scan completes. Returns 0 whether or not a receiver was
        // already registered.
        if (wifiBroadcastReceiver == null) synchronized(this) {
            wifiBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    onUpdatedWifiData(c);
                }};
            PI.getContext().registerReceiver(wifiBroadcastReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        return 0;
    }
    /**
     * Called from the receiver with its context, and forwards the whole current scan list.
     */
    public void onUpdatedWifiData(Context c) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        Geolocation.updatedWifiData(wifiManager.getScanResults());
    }

    @Override
    public void stopWifi() {

        // Once the field is null, a later getWifiData registers a new receiver.
        if (wifiBroadcastReceiver != null) synchronized(this) {
            PI.getContext().unregisterReceiver(wifiBroadcastReceiver);
            wifiBroadcastReceiver = null;
        }
    }
}
