/*
 * Abstract base that publishes device, memory and volume facts into the cache named "SystemInfo".
 * Subclasses supply the getters and the vibrate and file-type operations. The base class's update
 * methods read those getters and write the results under fixed keys. createInstance chooses a
 * subclass by API level, initialize binds the cache, and updateAll then fills all eight keys once.
 */
package com.opera.pi.systeminfo;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

public abstract class SystemInfo {
	protected static final String CACHE_NAME = "SystemInfo";

	public static SystemInfo createInstance() {
		String className;
		// API 4 and later load SystemInfoSDK4 by name. Below that, the name matches no class, so
		// forName throws and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			className = "com.opera.pi.systeminfo.SystemInfoSDK4";
		} else {
			className = "no implementation class for given SDK";
		}

		SystemInfo instance = null;
		try {
			instance = Class.forName(className).asSubclass(SystemInfo.class).newInstance();
		} catch (Exception e) {
			return instance;
		}

		// initialize must bind mCache before updateAll runs, because every update method writes
		// through it. An instance whose initialize fails is discarded and null is returned.
		if (instance.initialize()) {
			instance.updateAll();
		} else {
			instance = null;
		}
		return instance;
	}

	protected boolean initialize() {
		mCache = AndroidCacheDispatcher.findCache(CACHE_NAME);
		return mCache != null;
	}

	/**
	 * With mCache cleared, any update method called after shutdown would dereference null, so
	 * updates must stop first.
	 */
	public void shutdown() {
		mCache = null;
	}

	public abstract void vibrate(int miliseconds);
	public abstract String getFileTypeName(String fileExtension);

	protected void updatePhysicalMemorySizeMB() {
		mCache.updateValue("PHYSICAL_MEMORY_SIZE_MB", getPhysicalMemorySizeMB());
	}

	protected void updateAvailableMemorySizeMB() {
		mCache.updateValue("AVAILABLE_MEMORY_SIZE_MB", getAvailableMemorySizeMB());
	}

	protected void updateAvailablePhysicalMemorySizeMB() {
		mCache.updateValue("AVAILABLE_PHYSICAL_MEMORY_SIZE_MB", getAvailablePhysicalMemorySizeMB());
	}

	protected void updateOSString() {
		mCache.updateValue("OS_STRING", getOSString());
	}

	protected void updateDeviceFirmware() {
		String val = getDeviceFirmware();
		// A null from the getter is stored as an empty string, and the manufacturer and model
		// updates below do the same.
		if (val == null) {
			val = "";
		}
		mCache.updateValue("DEVICE_FIRMWARE", val);
	}

	protected void updateDeviceManufacturer() {

		String val = getDeviceManufacturer();
		if (val == null) {
			val = "";
		}
		mCache.updateValue("DEVICE_MANUFACTURER", val);
	}

	protected void updateDeviceModel() {
		String val = getDeviceModel();
		if (val == null) {
			val = "";
		}
		mCache.updateValue("DEVICE_MODEL", val);
	}

	protected void updateSoundVolume() {
		mCache.updateValue("SOUND_VOLUME", getSoundVolume());
	}

	protected void updateAll() {
		updatePhysicalMemorySizeMB();
		updateAvailableMemorySizeMB();
		updateAvailablePhysicalMemorySizeMB();
		updateOSString();
		updateDeviceFirmware();
		updateDeviceManufacturer();
		updateDeviceModel();
		updateSoundVolume();
	}

	protected abstract int getPhysicalMemorySizeMB();
	protected abstract int getAvailableMemorySizeMB();
	protected abstract int getAvailablePhysicalMemorySizeMB();
	protected abstract String getOSString();
	protected abstract String getDeviceFirmware();
	protected abstract String getDeviceManufacturer();
	protected abstract String getDeviceModel();
	protected abstract double getSoundVolume();

	protected AndroidCache mCache;
}
