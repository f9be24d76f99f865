/*
 * Gives the external storage mount point, its mounted state and four media directories, each as a
 * path relative to that mount point. A directory is created when it is asked for. getDirectory is
 * final, so subclasses can change only the four name hooks.
 */
package com.opera.pi.storagemapper;

import android.os.Environment;

import java.io.File;

public class GenericStorageMapperImpl {
	public String getMountPoint() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts as mounted.
		return ("mounted".equals(state) || "mounted_ro".equals(state));
	}

	public final String getDirectory(GenericStorageMapper.Directories dirType) {
		String val;
		switch (dirType) {
		case PHOTOS_DIR:
			val = getPhotosDir();
			break;
		case VIDEOS_DIR:
			val = getVideosDir();
			break;
		case MUSIC_DIR:
			val = getMusicDir();
			break;
		case DOWNLOADS_DIR:
			val = getDownloadsDir();
			break;
		default:
			return null;
		}

		// For example, "/DCIM" is resolved under the mount point. If it is absent and mkdirs
		// fails, null is returned and fillMappings stops.
		File dir = new File(getMountPoint(), val);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}

		return val;
	}

	protected String getPhotosDir() {
		return File.separator + "DCIM";
	}

	protected String getVideosDir() {
		return File.separator + "Movies";
	}

	protected String getMusicDir() {
		return File.separator + "Music";
	}

	protected String getDownloadsDir() {
		return File.separator + "Download";
	}
}
