/*
 * Base class for publishing radio state into an AndroidCache under the keys RadioValue, isRoaming
 * and RadioDataBearer. createInstance loads the implementation by reflection and runs init, which
 * must set mCache. It then writes the first values with updateAll, and subclasses call updateAll
 * again when state changes. The RADIO_DATA codes are the values getRadioDataBearerValue returns.
 */
package com.opera.device_api.TelephonyNetworkInfo;

import android.os.Build;
import android.util.Log;

import com.opera.pi.util.AndroidCache;

abstract class TelephonyNetworkInfo {
    protected static final String TAG = "TelephonyNetworkInfo";

    static final int RADIO_SIGNAL_GSM = 0;
    static final int RADIO_SIGNAL_LTE = 1;
    static final int RADIO_SIGNAL_CDMA = 2;
    static final int RADIO_SIGNAL_WCDMA = 3;
    static final int RADIO_SIGNAL_TDSCDMA = 4;

    static final int RADIO_DATA_CSD = 0;
    static final int RADIO_DATA_GPRS = 1;
    static final int RADIO_DATA_EDGE = 2;
    static final int RADIO_DATA_HSCSD = 3;
    static final int RADIO_DATA_EVDO = 4;
    static final int RADIO_DATA_LTE = 5;
    static final int RADIO_DATA_UMTS = 6;
    static final int RADIO_DATA_HSPA = 7;
    static final int RADIO_DATA_UNKNOWN = 8;
    static final int RADIO_DATA_ONEXRTT = 9;

    protected AndroidCache mCache;

    public static TelephonyNetworkInfo createInstance() {
        String impl;
        Class<? extends TelephonyNetworkInfo> klass;
        TelephonyNetworkInfo instance;

        // Below SDK 5 (ECLAIR), no instance is made and callers get null.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
            Log.d(TAG, "There is no implementation of TelephonyNetworkInfo for sdk < 5");
            return null;
        }
        impl = "com.opera.device_api.TelephonyNetworkInfo.TelephonyNetworkInfoImpl5";
        Log.d(TAG, "create " + impl);
        try {
            // Any reflection failure, such as a missing class or constructor, is rethrown as an
            // unchecked IllegalStateException.
            klass = Class.forName(impl).asSubclass(TelephonyNetworkInfo.class);
            instance = klass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // A failed init returns null here, so updateAll only runs after init has succeeded.
        if (!instance.init()) return null;

        instance.updateAll();
        return instance;
    }

    protected void updateAll() {
        int val;

        // Booleans are stored as 1 or 0.
        val = getRadioValue() ? 1 : 0;
        mCache.updateValue("RadioValue", val);

        val = getRoamingValue() ? 1 : 0;
        mCache.updateValue("isRoaming", val);

        val = getRadioDataBearerValue();
        mCache.updateValue("RadioDataBearer", val);
    }

    protected abstract boolean getRadioValue();
    protected abstract boolean getRoamingValue();
    protected abstract int getRadioDataBearerValue();
    protected abstract boolean init();
    public abstract void shutdown();
}
