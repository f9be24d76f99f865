/*
 * Android implementation for API 4 and later. initialize fetches the vibrator and telephony
 * services, registers a call-state listener through the PI handler, and starts a timer that keeps
 * memory and volume figures current in the cache. vibrate schedules one-second pulses on that same
 * timer, and a ringing or active call cancels them. shutdown cancels the tasks and the timer and
 * unregisters the listener before the base class drops the cache.
 */
package com.opera.pi.systeminfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import com.opera.pi.PI;

import java.util.Timer;
import java.util.TimerTask;

public class SystemInfoSDK4 extends SystemInfo {
	protected boolean initialize() {
		if (!super.initialize())
			return false;

		mVibrator = (Vibrator) PI.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (mVibrator == null) {
			return false;
		}

		mTelephonyManager = (TelephonyManager) PI.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyManager == null) {
			return false;
		}

		// The listener is created and registered inside the posted Runnable, so this happens on
		// the handler's thread, not the caller's.
		PI.getHandler().post(new Runnable() {
			public void run() {
				mListener = new PhoneStateListener() {
					public void onCallStateChanged(int state,String incomingNumber){
						// Any non-idle state, ringing or off-hook, stops both the pulse task and
						// the vibration in progress.
						if(state != TelephonyManager.CALL_STATE_IDLE) {
							if (mVibrate != null) {
								mVibrate.cancel();
							}
							if (mVibrator != null) {
								mVibrator.cancel();
							}
						}
					}
				};
				mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		});

		mUpdater = new TimerTask() {
			public void run() {
				updateAvailableMemorySizeMB();
				updateAvailablePhysicalMemorySizeMB();
				updateSoundVolume();
			}
		};
		mTimer = new Timer();
		// The first refresh runs 5 seconds after start, then every 10 seconds on the timer's
		// thread. Only these three values are refreshed; the rest are written once by updateAll.
		mTimer.scheduleAtFixedRate(mUpdater, 5000, 10000);

		return true;
	}

	public void shutdown() {
		if (mUpdater != null) {
			mUpdater.cancel();
			mUpdater = null;
		}
		if (mVibrate != null) {
			mVibrate.cancel();
			mVibrate = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
		}

		super.shutdown();
	}

	public String getFileTypeName(String fileExtension) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		if (mime == null) {
			return null;
		}
		// For example, "photo.JPG" gives index 6 and "JPG". A string with no dot gives index 0 and
		// is used whole.
		int ndx = fileExtension.lastIndexOf('.') + 1;
		if (ndx > fileExtension.length()) {
			return null;
		}
		fileExtension = fileExtension.substring(ndx);
		return mime.getMimeTypeFromExtension(fileExtension);
	}

	/**
	 * Only whole seconds count: 2500 ms gives 2, so two 1-second pulses one second apart, and
	 * anything under 1000 ms gives no vibration. A new call replaces any pulse task still running,
	 * and nothing starts while a call is active.
	 */
	public synchronized void vibrate(int miliseconds) {
		if (mVibrate != null) {
			mVibrate.cancel();
			mVibrate = null;
		}
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			mVibrateSeconds = miliseconds / 1000;
			if (mVibrateSeconds > 0) {
				mVibrate = new TimerTask() {
					public void run() {
						mVibrator.vibrate(1000);
						// Counting down from 2, the first run leaves 1 and the second leaves 0,
						// which cancels the task.
						if (--mVibrateSeconds < 1) {
							cancel();
						}
					}
				};
				mTimer.scheduleAtFixedRate(mVibrate, 0, 1000);
			}
		}
	}

	protected int getPhysicalMemorySizeMB() {
		ActivityManager am = (ActivityManager) PI.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
		if (am == null) {
			return 0;
		}
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memInfo);
		return (int) (memInfo.availMem / (1024 * 1024));
	}

	protected int getAvailableMemorySizeMB() {
		return (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024));
	}

	protected int getAvailablePhysicalMemorySizeMB() {
		return (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024));
	}

	protected String getOSString() {
		return String.format("Android %s", Build.VERSION.RELEASE);
	}

	protected String getDeviceFirmware() {
		return Build.VERSION.RELEASE;
	}

	protected String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	protected String getDeviceModel() {
		return Build.MODEL;
	}

	protected double getSoundVolume() {
		AudioManager audioManager = (AudioManager) PI.getContext().getSystemService(Activity.AUDIO_SERVICE);
		if (audioManager == null) {
			return 0.0;
		}
		double currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Returns the volume as a fraction of the music stream's maximum; for example, 5 of 15
		// gives about 0.33.
		return currentVolume / maxVolume;
	}

	private PhoneStateListener mListener;
	private TelephonyManager mTelephonyManager;
	private Vibrator mVibrator;
	private int mVibrateSeconds;
	private TimerTask mUpdater, mVibrate;
	private Timer mTimer;
}
