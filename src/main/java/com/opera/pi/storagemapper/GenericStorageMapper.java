/*
 * Copies storage locations into the cache named "StorageMapper". It picks a mapper for the running
 * API level, stores the mount point, then each directory under its enum constant name, then a
 * mounted flag. It returns 0 on success and -1 when the cache, the mapper or any value is missing.
 */
package com.opera.pi.storagemapper;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

public class GenericStorageMapper {
	protected static final String CACHE_NAME = "StorageMapper";
	enum Directories { PHOTOS_DIR, VIDEOS_DIR, MUSIC_DIR, DOWNLOADS_DIR };

	public static int fillMappings() {
		AndroidCache cache = AndroidCacheDispatcher.findCache(CACHE_NAME);
		if (cache == null) {
			return -1;
		}
		GenericStorageMapperImpl mapper = createMapperInstance();
		if (mapper == null) {
			return -1;
		}

		String val = mapper.getMountPoint();
		if (val == null) {
			return -1;
		}
		// Each value is written as soon as it arrives, so a failure on a later directory leaves
		// the mount point and the earlier directories already stored.
		cache.updateValue("MOUNT_POINT", val);
		for (Directories dir : Directories.values()) {
			val = mapper.getDirectory(dir);
			if (val == null) {
				return -1;
			}
			cache.updateValue(dir.name(), val);
		}
		cache.updateValue("STORAGE_MOUNTED", (mapper.isStorageMounted() ? 1 : 0));
		return 0;
	}

	private static GenericStorageMapperImpl createMapperInstance() {
		String className;
		// On API 8 and later, the class that reads the Environment directory constants is loaded
		// by name. Any reflection failure yields null, which fillMappings reports as -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			className = "com.opera.pi.storagemapper.GenericStorageMapperImplSDK8";
		} else {
			className = "com.opera.pi.storagemapper.GenericStorageMapperImpl";
		}

		GenericStorageMapperImpl instance = null;
		try {
			instance = Class.forName(className).asSubclass(GenericStorageMapperImpl.class).newInstance();
		} catch (Exception e) {
		}
		return instance;
	}
}
