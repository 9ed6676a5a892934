/*
 * Shows and edits the audio settings of the connected device's current input source, and redraws
 * the view when the device changes. The constructor registers it as an observer of the current
 * device, so device events call update. onStart loads the source's downmix and copies its stored
 * app volume gain into the input volume key, then presents the view. onStop writes that volume
 * back only if the same source is still current, then stops observing. configure records the
 * active source and downmix index that selectDownmix and the getters use.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;

import java.util.Observable;
import java.util.Observer;

public class InputPresenter implements Observer {
    private final static String TAG = "InputPresenter";

    private InputView view;
    /**
     * Parallel to downmixValues: the title at index i stands for the value at index i, so "2 / 2"
     * at index 2 maps to 41.
     */
    private String[] downmixTitles = {"2 / 0", "3 / 0", "2 / 2", "3 / 2"};
    private Integer[] downmixValues = {2, 5, 41, 7};
    /**
     * Index into both downmix arrays; -1 means no active source or no stored value that matches.
     */
    private int selectedDownmix = -1;
    private InputSource activeSource = null;

    public InputPresenter(@NonNull InputView inputView) {
        view = inputView;
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
    }

    public void onStart() {
        configure(getDevice().getCurrentInputSource());
        if(activeSource != null) {
            Integer volume = getDevice().getDeviceData().getNumberSourceValue(activeSource.getType(), Configuration.KEY_INPUT_APP_VOLUME_GAIN);
            AppLog.d(TAG, "configure", "Set initial volume from 0x2070: " + volume);
            // Loads the source's stored gain into the shared input volume key, so the volume
            // control starts from that source's value; onStop copies it back.
            getDevice().getDeviceData().setValue(getVolumeKey(), volume.toString());
        }
        view.present();
        // Echo is turned on only while the presenter is started; onStop turns it off again.
        getDevice().setEchoEnabled(true);
    }

    public void onStop() {
        if(activeSource != null) {
            // Compares object identity with the source captured by configure. If the device has
            // since switched source, the volume is not written back, so one input's volume never
            // lands on another input.
            if(activeSource == getDevice().getCurrentInputSource()) {
                Integer activeVolume = getDevice().getDeviceData().getNumberValue(getVolumeKey());
                AppLog.d(TAG, "onStop", "Propagating volume to 0x2070: " + activeVolume);
                getDevice().setKeyForSourceWithIndex(activeSource, Configuration.KEY_INPUT_APP_VOLUME_GAIN, activeVolume.toString());
            } else {
                AppLog.w(TAG,"onStop","Not propagating volume to 0x2070 as the active source was changed ");
            }
        }
        DeviceConnector.getInstance().getCurrentDevice().deleteObserver(this);
        getDevice().setEchoEnabled(false);
    }

    private void configure(@Nullable InputSource source) {
        if(source != null) {
            int savedDownmix = -1;
            Integer storedDownmix = getDevice().getDeviceData().getNumberSourceValue(source.getType(), Configuration.KEY_DOWNMIX);
            // Zero or negative stored values skip the search and leave the index at -1. A value
            // not in the table does the same, while 41, for example, gives index 2.
            if(storedDownmix > 0){
                for(int i = 0; i < downmixValues.length; i++){
                    if(downmixValues[i].equals(storedDownmix)){
                        savedDownmix = i;
                        break;
                    }
                }
            }
            selectedDownmix = savedDownmix;
            activeSource = source;
        } else {
            selectedDownmix = -1;
            activeSource = null;
        }
    }

    @NonNull
    public AlmandoDevice getDevice() {
        return DeviceConnector.getInstance().getCurrentDevice();
    }

    public String[] getDownmixTitles() {
        return downmixTitles;
    }

    public int getCurrentDownmixIndex() { return selectedDownmix; }

    @Nullable
    public Integer getCurrentDownmixValue() {
        // Maps the index back to a device value, for example 3 gives 7; -1 or an out-of-range
        // index gives null.
        return ((selectedDownmix >= 0) && (selectedDownmix < downmixValues.length)) ? downmixValues[selectedDownmix] : null;
    }

    /**
     * Does nothing without an active source. An out-of-range index is still stored, so the getters
     * then report no selection, but nothing is sent to the device.
     */
    public void selectDownmix(int index) {
        if(activeSource != null) {
            selectedDownmix = index;
            if ((selectedDownmix >= 0) && (selectedDownmix < downmixValues.length)) {
                AppLog.d(TAG, "selectDownmix", "to: " + downmixValues[selectedDownmix]);
                getDevice().setKeyForSourceWithIndex(activeSource, Configuration.KEY_DOWNMIX, downmixValues[selectedDownmix].toString());
            }
        }
    }

    public String getTrebleKey() {return Configuration.KEY_INPUT_TREBLE;}
    public String getBassKey() {return Configuration.KEY_INPUT_BASS;}
    public String getLoudnessKey() {return Configuration.KEY_INPUT_LOUDNESS;}
    public String getVolumeKey() {return Configuration.KEY_INPUT_VOLUME;}
    public String getInternalVolumeControlKey() {return Configuration.KEY_INPUT_APP_VOLUME_CONTROL;}
    public String getLipsyncKey() {return Configuration.KEY_INPUT_LIPSYNC;}

    /**
     * True only when the current source's app volume control value is 0; without a current source
     * it is false.
     */
    public Boolean isExternalVolume() {
        Boolean isExternalVolume = false;
        if (getDevice().getCurrentInputSource() != null) {
            Integer volumeConfig = getDevice().getDeviceData().getNumberSourceValue(getDevice().getCurrentInputSource().getType(), getInternalVolumeControlKey());
            isExternalVolume = volumeConfig == 0;
        }
        return isExternalVolume;
    }

    /**
     * Lipsync stays hidden for any device type other than TYPE0, and when no input source is
     * current.
     */
    public Boolean isLipsyncHidden() {
        Boolean hide = true;
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
            InputSource source = getDevice().getCurrentInputSource();
            if(source != null) {
                // Lipsync is only shown for the inputs at index 0, 1 and 3
                switch (source.getIndex()) {
                    case 0:
                        hide = false;
                        break;
                    case 1:
                        hide = false;
                        break;
                    case 2:
                        hide = true;
                        break;
                    case 3:
                        hide = false;
                        break;
                    case 4:
                        hide = true;
                        break;
                    case 5:
                        hide = true;
                        break;
                    case 6:
                        hide = true;
                        break;
                    default:
                        hide = true;
                        break;
                }
            }
        }
        return hide;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Treats the argument as a device state event. Only DEVICE_READY and DEVICE_CHANGED
        // re-read the current source and redraw; other events are ignored.
        if(observable instanceof AlmandoDevice) {
            AlmandoDevice.DeviceStateEvent event = (AlmandoDevice.DeviceStateEvent)o;
            if(event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                configure(getDevice().getCurrentInputSource());
                view.present();
            } else if(event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                configure(getDevice().getCurrentInputSource());
                view.present();
            }
        }
    }
}
