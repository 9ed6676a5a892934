package valvadex.ai_google.almando_control.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.WISAController;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.LocalMessenger;

import java.util.Observable;
import java.util.Observer;

/**
 * The presenter for the {@link SpeakerView}.
 */
public class SpeakerPresenter implements Observer {
	private static final String TAG = "SpeakerPresenter";
	public static final String EXTRA_SPEAKER_NAME = "SpeakerIndex";

	private SpeakerView view;
	private int selectedSpeaker = 0;
	/**
	 * The position in titles is the selected index. distanceKeys and volumeKeys are read at that
	 * same position, so all three arrays must keep the same length and speaker order.
	 * largeSpeakerKeys is reached only through getLargeSpeakerIndex.
	 */
	private String[] titles = {"L", "C", "R", "SL", "SR", "LFE"};
	private String[] distanceKeys = {Configuration.KEY_SPEAKER_DISTANCE_L, Configuration.KEY_SPEAKER_DISTANCE_C, Configuration.KEY_SPEAKER_DISTANCE_R, Configuration.KEY_SPEAKER_DISTANCE_SL, Configuration.KEY_SPEAKER_DISTANCE_SR, Configuration.KEY_SPEAKER_DISTANCE_LFE};
	private String[] volumeKeys = {Configuration.KEY_SPEAKER_VOLUME_L, Configuration.KEY_SPEAKER_VOLUME_C, Configuration.KEY_SPEAKER_VOLUME_R, Configuration.KEY_SPEAKER_VOLUME_SL, Configuration.KEY_SPEAKER_VOLUME_SR, Configuration.KEY_SPEAKER_VOLUME_LFE};
	private String[] largeSpeakerKeys = {Configuration.KEY_SPEAKER_LARGE_1, Configuration.KEY_SPEAKER_LARGE_2, Configuration.KEY_SPEAKER_LARGE_3, Configuration.KEY_SPEAKER_LARGE_4};

	/**
	 * SpeakerPresenter constructor
	 *
	 * @param view SpeakerView
	 */
	public SpeakerPresenter(@NonNull SpeakerView view) {
		this.view = view;
		// From here on, update() receives every notification from the current device and casts its
		// arg to DeviceStateEvent.
		DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
		getDevice().getWISAController().addObserver(this);
	}

	/**
	 * The device.
	 *
	 * @return device
	 */
	@NonNull
	public AlmandoDevice getDevice() {
		return DeviceConnector.getInstance().getCurrentDevice();
	}

	/**
	 * This function is called when the view starts
	 */
	public void onStart() {
		view.present();
		// Only TYPE0 devices announce the selection on start. Other types are presented without a
		// broadcast.
		if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
			broadcastActiveSpeaker();
		}
	}

	/**
	 * This function is called when the view stops
	 */
	public void onStop() {
		DeviceConnector.getInstance().getCurrentDevice().deleteObserver(this);
		getDevice().getWISAController().deleteObserver(this);
	}

	/**
	 * The selected speaker name
	 *
	 * @return selected speaker name
	 */
	@Nullable
	public String getSelectedTitle() {
		return selectedSpeaker >= 0 && selectedSpeaker <= titles.length ? titles[selectedSpeaker] : null;
	}

	/**
	 * The speaker index
	 *
	 * @return speaker index
	 */
	public int getSelectedSpeaker() {
		return selectedSpeaker;
	}

	/**
	 * The selected speaker distance key
	 *
	 * @return selected speaker distance key
	 */
	@Nullable
	public String getSelectedDistanceKey() {
		return selectedSpeaker >= 0 && selectedSpeaker <= distanceKeys.length ? distanceKeys[selectedSpeaker] : null;
	}

	/**
	 * The selected speaker volume key
	 *
	 * @return selected speaker volume key
	 */
	@Nullable
	public String getSelectedVolumeKey() {
		return selectedSpeaker >= 0 && selectedSpeaker < volumeKeys.length ? volumeKeys[selectedSpeaker] : null;
	}

	/**
	 * The large speaker key
	 *
	 * @return large speaker key
	 */
	@Nullable
	public String getLargeSpeakerKey() {
		int idx = getLargeSpeakerIndex();
		return idx >= 0 && idx < largeSpeakerKeys.length ? largeSpeakerKeys[idx] : null;
	}

	/**
	 * The speaker index
	 *
	 * @return speaker index
	 */
	public int getSpeakerIndex() {
		// The device numbers speakers in a different order from titles: L=0, R=1, SL=2, SR=3, C=4,
		// LFE=5. Returns -1 when no title is selected.
		String title = getSelectedTitle();
		if (title != null) {
			if (title.equalsIgnoreCase("L")) {
				return 0;
			} else if (title.equalsIgnoreCase("C")) {
				return 4;
			} else if (title.equalsIgnoreCase("R")) {
				return 1;
			} else if (title.equalsIgnoreCase("SL")) {
				return 2;
			} else if (title.equalsIgnoreCase("SR")) {
				return 3;
			} else if (title.equalsIgnoreCase("LFE")) {
				return 5;
			}
		}
		return -1;
	}

	/**
	 * The large speaker index
	 *
	 * @return large speaker index
	 */
	private int getLargeSpeakerIndex() {
		// Paired speakers share one key: L and R give 0, SL and SR give 1, C gives 2 and LFE gives
		// 3.
		String title = getSelectedTitle();
		if (title != null) {
			if (title.equalsIgnoreCase("L")) {
				return 0;
			} else if (title.equalsIgnoreCase("C")) {
				return 2;
			} else if (title.equalsIgnoreCase("R")) {
				return 0;
			} else if (title.equalsIgnoreCase("SL")) {
				return 1;
			} else if (title.equalsIgnoreCase("SR")) {
				return 1;
			} else if (title.equalsIgnoreCase("LFE")) {
				return 3;
			}
		}
		return -1;
	}

	/**
	 * The testtone index
	 *
	 * @return testtone index
	 */
	public Integer getTestToneIndex() {
		return DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getNumberValue(Configuration.KEY_PLAY_TEST_TONE);
	}

	/**
	 * Check if the testtone is active
	 *
	 * @param idx index
	 * @return true if yes, false otherwise
	 */
	public boolean isTestToneActive(int idx) {
		return getTestToneIndex() >= 0 && getTestToneIndex() <= 5;
	}

	/**
	 * Sets testtone index
	 *
	 * @param idx index
	 */
	public void setTestToneIndex(Integer idx) {
		// A negative index writes a fixed value to 0x2100 instead of the index. stopTestTone
		// relies on this by passing -1.
		if (idx >= 0) {
			DeviceConnector.getInstance().getCurrentDevice().setKey(Configuration.KEY_PLAY_TEST_TONE, idx.toString());
		} else {
			DeviceConnector.getInstance().getCurrentDevice().setKey(Configuration.KEY_PLAY_TEST_TONE, "9");
		}
	}

	/**
	 * Stops the testtone
	 */
	public void stopTestTone() {
		setTestToneIndex(-1);
	}

	/**
	 * Gets the titles
	 *
	 * @return titles
	 */
	public String[] getTitles() {
		return titles;
	}

	/**
	 * Selects speaker
	 *
	 * @param idx speaker
	 */
	public void selectSpeaker(int idx) {
		if (idx >= 0 && idx < titles.length) {
			AppLog.d(TAG, "selectSpeaker", "to: " + titles[idx]);
			this.selectedSpeaker = idx;
			broadcastActiveSpeaker();
			// A playing tone is stopped and restarted on the new speaker. It restarts at the
			// device index from getSpeakerIndex, not at idx.
			if (isTestToneActive(getTestToneIndex())) {
				stopTestTone();
				setTestToneIndex(getSpeakerIndex());
			}
			this.view.present();
		}
	}

	/**
	 * Selects wireless speaker
	 *
	 * @param idx speaker
	 */
	public void selectWirelessSpeaker(int idx) {
		// Unlike selectSpeaker, this neither broadcasts the selection nor touches the test tone.
		if (idx >= 0 && idx < titles.length) {
			AppLog.d(TAG, "selectSpeaker", "to: " + titles[idx]);
			this.selectedSpeaker = idx;
			this.view.present();
		}
	}

	/**
	 * Broadcasts active speaker
	 */
	private void broadcastActiveSpeaker() {
		String name = "";
		// If selectedSpeaker is out of range, the broadcast carries an empty name rather than
		// throwing.
		if (selectedSpeaker >= 0 && selectedSpeaker < titles.length) {
			name = titles[selectedSpeaker];
		}
		// notify the currently selected speaker
		Intent params = new Intent();
		params.putExtra(SpeakerPresenter.EXTRA_SPEAKER_NAME, name);
		LocalMessenger.sendMessage(LocalMessenger.EVENT_SPEAKER_SELECTED, params);
	}

	/**
	 * This function is called if an observable object has changed
	 *
	 * @param o   o
	 * @param arg arg
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof AlmandoDevice) {
			// The cast is unchecked, so every AlmandoDevice notification must pass a
			// DeviceStateEvent as arg.
			AlmandoDevice.DeviceStateEvent event = (AlmandoDevice.DeviceStateEvent) arg;
			if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
				view.present();
			} else if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
				view.present();
			}
		}
		if (o instanceof WISAController) {
			// The cast is unchecked, so every WISAController notification must pass a WISAEvent as
			// arg.
			WISAController.WISAEvent event = (WISAController.WISAEvent) arg;
			if (event.equals(WISAController.WISAEvent.WISA_CONFIG_LOADED)) {
				view.present();
			}
		}
	}
}
