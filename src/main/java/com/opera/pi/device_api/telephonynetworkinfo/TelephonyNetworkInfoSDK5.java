/*
 * Android implementation whose radio state comes from a service-state listener and whose roaming
 * and network type are read from TelephonyManager on each call. PhoneState registers and removes
 * that listener through runnables posted to PI's handler, so both take effect after initialize or
 * shutdown has returned. Each service-state callback records the new state and rewrites every
 * cache entry through updateAll. Network types are mapped to bearer constants, and a type without
 * a case becomes unknown.
 */
package com.opera.pi.device_api.telephonynetworkinfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.pi.PI;

class TelephonyNetworkInfoSDK5 extends TelephonyNetworkInfo
{
	protected PhoneState mPhoneState;
	protected TelephonyNetworkInfoSDK5()
	{
		// PhoneState fetches TelephonyManager from PI's context here, so that context must exist
		// before createInstance runs.
		mPhoneState = new PhoneState();
	}
	
	@Override
	protected boolean initialize()
	{
		// The cache is found first, so that listener callbacks can already write through mCache.
		if (super.initialize() == false) { return false; }
		if (mPhoneState.initialize() == false) { return false; }
		return true;
	}

	@Override
	public void shutdown()
	{
		// Listener removal is only queued on the handler, while the cache is cleared at once.
		mPhoneState.shutdown();
		super.shutdown();
	}
	
	@Override
    protected boolean isRadioEnabled() {
        return mPhoneState.isInService();
    }

	@Override
	protected boolean isRoaming() {
	    return mPhoneState.isRoaming();
	}
	
	class PhoneState
	{
		private PhoneStateListener mListener;
		private final TelephonyManager mTelephonyManager;
		/**
		 * Starts as power-off, so isInService reads false until the first callback arrives.
		 */
		private int mServiceState = ServiceState.STATE_POWER_OFF;
		
		PhoneState()
		{
			mTelephonyManager = (TelephonyManager)PI.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		}

		public boolean isInService()
		{
			return mServiceState == ServiceState.STATE_IN_SERVICE;
		}
		
        public boolean isRoaming()
        {
            // Read live on each call, not taken from the listener's recorded state.
            return mTelephonyManager.isNetworkRoaming();
        }
        
        public int getNetworkType()
        {
            // A missing manager reports NETWORK_TYPE_UNKNOWN, which getRadioDataBearer turns into
            // UNKNOWN.
            return mTelephonyManager != null ? mTelephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

		public boolean initialize()
		{
			// Without a telephony service initialize fails, and createInstance then discards the
			// instance.
			if (mTelephonyManager == null) { return false; }
			// Registration happens later on the handler thread, so true is returned before
			// listening starts. The null check keeps a repeated initialize from adding a second
			// listener.
			PI.getHandler().post(new Runnable(){ public void run()
			{
				if (mListener == null)
				{
					mListener = new PhoneStateListener() {
						@Override
						public void onServiceStateChanged(ServiceState s) 
						{
							// Every service-state change rewrites all three cache entries, not
							// only the one that changed. After shutdown cleared the cache, a
							// change that comes before the posted removal writes nothing.
							mServiceState = s.getState();
							if (mCache != null) { updateAll(); }
						}
					};
					mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
				}
			}});
			return true;
		}
		
		public void shutdown()
		{
			if (mTelephonyManager == null) { return; }
			// Posted to the same handler as registration, so it runs after any earlier queued
			// registration. Clearing mListener lets a later initialize register again.
			PI.getHandler().post(new Runnable(){ public void run()
			{
				if (mListener != null)
				{
					mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
					mListener = null;
				}
			}});
		}
	}
	
	@Override
	protected RadioDataBearer getRadioDataBearer() {
	    RadioDataBearer retVal = RadioDataBearer.RADIO_DATA_UNKNOWN;
	    // Example: NETWORK_TYPE_EVDO_0 and NETWORK_TYPE_EVDO_A both give RADIO_DATA_EVDO, code 4.
	    // A type with no case, such as NETWORK_TYPE_CDMA, gives UNKNOWN, code 8.
	    switch (mPhoneState.getNetworkType())
	    {
           case TelephonyManager.NETWORK_TYPE_EDGE:
               retVal = RadioDataBearer.RADIO_DATA_EDGE;
               break;
           case  TelephonyManager.NETWORK_TYPE_GPRS:
               retVal = RadioDataBearer.RADIO_DATA_GPRS;
               break;
           case TelephonyManager.NETWORK_TYPE_UMTS:
               retVal = RadioDataBearer.RADIO_DATA_UMTS;
               break;
           case TelephonyManager.NETWORK_TYPE_HSPA:
               retVal = RadioDataBearer.RADIO_DATA_HSPA;
               break;
           case TelephonyManager.NETWORK_TYPE_EVDO_0:
               retVal = RadioDataBearer.RADIO_DATA_EVDO;
               break;
           case TelephonyManager.NETWORK_TYPE_EVDO_A:
               retVal = RadioDataBearer.RADIO_DATA_EVDO;
               break;
           case TelephonyManager.NETWORK_TYPE_1xRTT:
               retVal = RadioDataBearer.RADIO_DATA_ONEXRTT;
               break;
           default:
               retVal = RadioDataBearer.RADIO_DATA_UNKNOWN;
	    	
	    }
	    return retVal;
	}
}
