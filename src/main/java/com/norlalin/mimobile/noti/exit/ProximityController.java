/*
 * Couples the proximity sensor with a screen-off wake lock and the audio manager during a call.
 * start takes transient audio focus and, unless CallFlags.sensorDisabled is set, registers the
 * sensor listener. A near reading turns the screen off and forces the earpiece; a far reading
 * releases the lock and lets updateRoute choose from CallFlags. stop undoes all of this and resets
 * CallFlags.useSpeaker to true.
 */
package com.norlalin.mimobile.noti.exit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.PowerManager;

import com.norlalin.mimobile.noti.CallFlags;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Routes call audio between earpiece and speaker from proximity readings; start and stop must be
 * paired.
 */
public class ProximityController {
	private Context context;
	public SensorManager sensorManager;
	public AudioManager audioManager;
	public Sensor proximitySensor;
	public PowerManager powerManager;
	public PowerManager.WakeLock wakeLock;
	private OnAudioFocusChangeListener focusListener;

	public ProximityController(Context context) {
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "my  tag");
		// Not reference counted, so the acquire calls made on each near reading are all undone by
		// a single release.
		wakeLock.setReferenceCounted(false);
	}

	private void abandonAudioFocus(
			final OnAudioFocusChangeListener focusListener) {
		if (audioManager != null && focusListener != null)
			audioManager.abandonAudioFocus(focusListener);
	}

	SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only a reading of exactly 0 is treated as near; every other distance takes the far
			// branch.
			final float distance = event.values[0];
			// Handled here, in the order the events come and never after stop() unregistered this.
			if (distance == 0) {
				wakeLock.acquire();
				switchToEarpiece();
			} else {
				if (wakeLock.isHeld())
					wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
				updateRoute();
			}
		}
	};

	private void switchToEarpiece() {
		if (audioManager == null)
			return;

		// On API 21 and above the mode becomes MODE_IN_COMMUNICATION and AudioSystem.setForceUse
		// is called by reflection. Any reflection failure is only printed, and the method goes on
		// to the speakerphone check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //android 5.0及以上
			if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			Class<?> audioSystemClass;
			try {
				audioSystemClass = Class.forName("android.media.AudioSystem");
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				setForceUse.invoke(null, 1, 1);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}


		} else if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		// Only when the speaker was on does it turn the speaker off, set the mode by API level and
		// raise voice-call volume to the stream maximum; if the speaker was already off, the
		// volume is left unchanged.
		if (audioManager.isSpeakerphoneOn()) {

			audioManager.setSpeakerphoneOn(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}

			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		}
	}


	private void switchToSpeaker() {
		if (audioManager == null) {
			return;
		}

		// The retry below runs only if the first setSpeakerphoneOn did not take effect, and only
		// in that case is the voice-call volume set to its maximum.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		if (!audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		}
	}

	/**
	 * Returns 0 below Froyo (API 8); otherwise the result of requestAudioFocus.
	 */
	private int requestAudioFocus() {
		int result = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			return result;
		// The listener is created once per controller and reused, so stop abandons focus with the
		// same listener that requested it; its callback takes no action on any focus change.
		if (focusListener == null) {
			focusListener = new OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					switch (focusChange) {
						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_GAIN:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							break;
					}
				}
			};
		}
		// Focus is requested for the music stream as a transient gain; start ignores the returned
		// value.
		result = audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		return result;
	}

	public void start() {
		// Focus is requested even when the sensor is disabled, and stop abandons it in both cases.
		requestAudioFocus();
		if (!CallFlags.sensorDisabled) {
			sensorManager.registerListener(sensorListener, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);

		}
	}


	public void stop() {
		// Resets the shared flag so that the next updateRoute picks the speaker, unless the sensor
		// is disabled or the flag is changed again.
		CallFlags.useSpeaker = true;
		if (wakeLock.isHeld())
			wakeLock.release();

		if (sensorManager != null)
			sensorManager.unregisterListener(sensorListener);

		if (!CallFlags.sensorDisabled) {
			// The mode is left alone when the sensor was disabled, matching start, which never
			// changed routing then.
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		abandonAudioFocus(focusListener);
	}

	public void updateRoute() {
		// For example, sensorDisabled false and useSpeaker true give the speaker; setting either
		// flag the other way gives the earpiece.
		if (CallFlags.sensorDisabled || !CallFlags.useSpeaker) {
			switchToEarpiece();
		} else {
			switchToSpeaker();
		}
	}

}
