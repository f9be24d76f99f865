/*
 * Used on API 8 and later, this variant takes the four directory names from the Environment
 * constants instead of literals. Each name is still prefixed with the file separator.
 */
package com.opera.pi.storagemapper;

import android.os.Environment;

import java.io.File;

public class GenericStorageMapperImplSDK8 extends GenericStorageMapperImpl {
	protected String getPhotosDir() {
		return File.separator + Environment.DIRECTORY_DCIM;
	}

	protected String getVideosDir() {
		return File.separator + Environment.DIRECTORY_MOVIES;
	}

	protected String getMusicDir() {
		return File.separator + Environment.DIRECTORY_MUSIC;
	}

	protected String getDownloadsDir() {
		return File.separator + Environment.DIRECTORY_DOWNLOADS;
	}
}
