/*
 * Supplies radio state on SDK 5 and later from the TelephonyManager of Bream's activity. init
 * finds the RadioInfo cache and posts creation and registration of a service-state listener to
 * Bream's handler. Each service-state callback stores the new state and rewrites all three cache
 * values. Radio presence comes from the last stored state, while roaming and bearer are read from
 * TelephonyManager each time. shutdown posts unregistration to the same handler, so it is queued
 * behind the registration task posted by init.
 */
package com.opera.device_api.TelephonyNetworkInfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.Bream;
import com.opera.pi.util.AndroidCacheDispatcher;

class TelephonyNetworkInfoImpl5 extends TelephonyNetworkInfo {
    TelephonyManager mTelephonyMgr;
    private ServiceState mServiceState;
    private int mSignalStrength;
    private SignalStrengthListener signalStrenghtListener;

    TelephonyNetworkInfoImpl5() {
        mTelephonyMgr = (TelephonyManager)Bream.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected boolean init() {
        mCache = AndroidCacheDispatcher.findCache("RadioInfo");
        // Without the cache, nothing is registered and createInstance returns null.
        if (mCache == null) return false;

        initListener();
        return true;
    }
    
    public void initListener() {
        // Register the listener on Bream's handler thread.
        android.os.Handler handler = Bream.getHandler();
        
        handler.post(new Runnable(){
            public void run(){
                // Created and registered inside the posted task, so both steps happen on the
                // handler's thread.
                signalStrenghtListener = new SignalStrengthListener();
                signalStrenghtListener.register();
            }
        });
    }

    public void shutdown() {
        // Unregister the listener on Bream's handler thread.
        android.os.Handler handler = Bream.getHandler();
        
        handler.post(new Runnable(){
            public void run(){
                signalStrenghtListener.unregister();
            }
        });
    }
    
    class SignalStrengthListener extends PhoneStateListener {
        protected static final String TAG = "SignalStrengthListener";
        
        public void register() {
            // Only service-state changes are requested.
            mTelephonyMgr.listen(this,  LISTEN_SERVICE_STATE);
        }
        
        public void unregister() {
            if (mTelephonyMgr != null) {
                mTelephonyMgr.listen(this, LISTEN_NONE);
            }
        }

        @Override public void onServiceStateChanged(ServiceState serviceState) {
            // The stored state feeds getRadioValue during the updateAll that follows.
            mServiceState = serviceState;
            updateAll();
        }
    }


    @Override
    protected boolean getRadioValue() {
        // Returns false until the first callback arrives, because the state starts as null.
        return mServiceState != null && mServiceState.getState() == ServiceState.STATE_IN_SERVICE;
    }

    @Override
    protected boolean getRoamingValue() {
        return mTelephonyMgr.isNetworkRoaming();
    }

    @Override
    protected int getRadioDataBearerValue() {
        // CDMA, HSDPA, HSUPA and any type not listed map to RADIO_DATA_UNKNOWN. For example,
        // NETWORK_TYPE_EVDO_A gives RADIO_DATA_EVDO (4).
        switch(mTelephonyMgr.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: return RADIO_DATA_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_GPRS: return RADIO_DATA_GPRS; // 1
            case TelephonyManager.NETWORK_TYPE_EDGE: return RADIO_DATA_EDGE; // 2
            case TelephonyManager.NETWORK_TYPE_UMTS: return RADIO_DATA_UMTS; // 6
            case TelephonyManager.NETWORK_TYPE_CDMA: return RADIO_DATA_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return RADIO_DATA_EVDO;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return RADIO_DATA_EVDO;
            case TelephonyManager.NETWORK_TYPE_1xRTT: return RADIO_DATA_ONEXRTT;
            case TelephonyManager.NETWORK_TYPE_HSDPA: return RADIO_DATA_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_HSUPA: return RADIO_DATA_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_HSPA: return RADIO_DATA_HSPA;
            default: return RADIO_DATA_UNKNOWN; // 8
        }
    }
}
