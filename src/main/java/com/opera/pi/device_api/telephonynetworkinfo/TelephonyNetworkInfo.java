/*
 * Picks a platform implementation by SDK level through reflection, attaches it to the shared cache
 * named by CACHE_NAME, and writes three telephony readings into that cache as integers.
 * createInstance must call initialize before updateAll, because every update method writes through
 * mCache. Subclasses supply the three abstract readings. Any failure to load, instantiate or find
 * the cache gives null.
 */
package com.opera.pi.device_api.telephonynetworkinfo;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

public abstract class TelephonyNetworkInfo {
	public enum RadioDataBearer {
		/**
		 * Each number is the code that toInt writes to the cache, so changing one changes what
		 * cache readers see.
		 */
		RADIO_DATA_CSD(0), RADIO_DATA_GPRS(1), RADIO_DATA_EDGE(2), RADIO_DATA_HSCSD(
				3), RADIO_DATA_EVDO(4), RADIO_DATA_LTE(5), RADIO_DATA_UMTS(6), RADIO_DATA_HSPA(
				7), RADIO_DATA_UNKNOWN(8), RADIO_DATA_ONEXRTT(9);

		private RadioDataBearer(int val) {
			mVal = val;
		}

		public int toInt() {
			return mVal;
		}

		private final int mVal;
	};

	public static TelephonyNetworkInfo createInstance() {
		// Below ECLAIR this placeholder matches no class, so Class.forName throws and
		// createInstance returns null.
		String className = "no implementation class for given SDK";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			className = "com.opera.pi.device_api.telephonynetworkinfo.TelephonyNetworkInfoSDK5";
		}
		Class<? extends TelephonyNetworkInfo> clazz;
		TelephonyNetworkInfo tni = null;
		try {
			clazz = Class.forName(className).asSubclass(TelephonyNetworkInfo.class);
			tni = clazz.newInstance();
		} catch (Exception e) {
			// tni is still null on every failing path here, so a load or instantiation error
			// yields null.
			return tni;
		}

		// Updates run only after the cache was found, since they use mCache without a null check.
		if (tni.initialize()) {
			tni.updateAll();
		} else {
			tni = null;
		}

		return tni;
	}

	protected boolean initialize() {
		mCache = AndroidCacheDispatcher.findCache(CACHE_NAME);
		return (mCache != null);
	}

	/**
	 * After this the update methods must not be called directly, because they would use a null
	 * mCache.
	 */
	public void shutdown() {
		mCache = null;
	}

	protected void updateAll() {
		updateRadioData();
		updateRoamingData();
		updateRadioDataBearer();
	}

	protected void updateRadioData() {
		boolean val = isRadioEnabled();
		// Booleans are stored as 1 for true and 0 for false.
		mCache.updateValue("IS_RADIO_ENABLED", val ? 1 : 0);
	}

	protected void updateRoamingData() {
		boolean val = isRoaming();
		mCache.updateValue("IS_ROAMING", val ? 1 : 0);
	}

	protected void updateRadioDataBearer() {
		RadioDataBearer val;
		val = getRadioDataBearer();
		// A null bearer is stored as UNKNOWN's code, 8.
		mCache.updateValue("RADIO_DATA_BEARER",
				val != null ? val.toInt() : RadioDataBearer.RADIO_DATA_UNKNOWN
						.toInt());
	}

	/**
	 * Null before initialize and after shutdown, and shared with subclasses that write through it.
	 */
	protected AndroidCache mCache;

	/*
	 * Abstract methods
	 */
	abstract protected boolean isRadioEnabled();

	abstract protected boolean isRoaming();

	abstract protected RadioDataBearer getRadioDataBearer();

	/** The name of the Android Cache Implementation. */
	protected static final String CACHE_NAME = "TelephonyNetworkInfo";
}
