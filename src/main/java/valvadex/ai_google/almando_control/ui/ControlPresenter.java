/*
 * Keeps the control screen in step with the current device: it observes the device, rebuilds the
 * ordered and filtered list of input sources, and tells the ControlView whether that list changed.
 * Device events and onStart both go through updateView. It either presents at once or, while
 * lockUpdate calls are outstanding, only marks an update as pending. unlockUpdate later posts that
 * pending update to the main thread once the lock count returns to zero. onStart and onStop pair
 * the observer registration with switching device echo on and off, and the presenter also passes
 * source and equalizer choices on to the device.
 */
package valvadex.ai_google.almando_control.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ControlPresenter implements Observer {
    private static final String TAG = "ControlPresenter";
    private ControlView view;
    /**
     * Live list handed out by getCurrentInputSources. updateInputSources clears and refills this
     * same object instead of replacing it, so anyone holding the reference sees each new list.
     */
    private ArrayList<InputSource> currentInputSources;
    /**
     * Count of outstanding lockUpdate calls. While it is above zero, updateView only sets
     * pendingViewUpdate instead of presenting.
     */
    private Integer viewUpdateLockCounter = 0;
    /**
     * Set when an update was skipped under a lock, so unlockUpdate knows to run one once the count
     * reaches zero.
     */
    private boolean pendingViewUpdate = false;

    public ControlPresenter(@NonNull ControlView view) {
        super();
        this.view = view;
        // This registration and the one in onStart add the same presenter, and
        // java.util.Observable does not add an observer it already holds.
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
        currentInputSources = new ArrayList<>();
    }

    public void onStart() {
        // Clears any locks left over from before the stop, so the updateView just below presents
        // instead of deferring.
        viewUpdateLockCounter = 0;
        getDevice().addObserver(this);
        updateView();
        getDevice().setEchoEnabled(true);
    }

    public void onStop() {
        getDevice().deleteObserver(this);
        getDevice().setEchoEnabled(false);
    }

    @NonNull
    public AlmandoDevice getDevice() {
        // Resolved on every call, so each method acts on whatever device the connector holds at
        // that moment.
        return DeviceConnector.getInstance().getCurrentDevice();
    }

    @NonNull
    public ArrayList<InputSource> getCurrentInputSources() {
        return this.currentInputSources;
    }

    // Orders and filters output for display
    // Please note: This method will MODIFY currentInputSources instance variable!
    public boolean updateInputSources() {
        // Copied into a new list because mapInputSources removes entries from the list it is
        // given.
        ArrayList<InputSource> newList = new ArrayList<>(Configuration.getSupportedInputSources(getDevice().getDeviceType()));

        //Order sources as configured
        newList = mapInputSources(newList, sourceDisplayOrderForDevice(getDevice()));

        // Only TYPE0 and TYPE3 get extra source rules here; other types keep the mapped list until
        // the user filter below.
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
            //Type0: when 0x2052 is set, drop HDMI and pair HDMI/SPDIF2; otherwise clear the pairing
            if (getDevice().getDeviceData().getBoolValue(Configuration.KEY_TOS_LINK2_IS_TV_SOUND) ) {
                newList = removeSource(newList, InputSource.SourceType.HDMI);
                filterFirst(newList, InputSource.SourceType.HDMI).setPairedWithType(InputSource.SourceType.SPDIF2);
                filterFirst(newList, InputSource.SourceType.SPDIF2).setPairedWithType(InputSource.SourceType.HDMI);
            }
            else {
                filterFirst(newList, InputSource.SourceType.HDMI).setPairedWithType(null);
                filterFirst(newList, InputSource.SourceType.SPDIF2).setPairedWithType(null);
            }
        }
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE3) {
            //Type3: remove SPDIF when 0xE0E0 reads 0
            if (getDevice().getDeviceData().getNumberValue(Configuration.KEY_FLAG_REGISTER).intValue() == 0) {
                newList = removeSource(newList, InputSource.SourceType.SPDIF);
            }
        }

        //Filter user hidden sources
        ArrayList<InputSource> listToRemove = new ArrayList<>();
        // Hidden sources are collected first and removed in a second loop, because removing from a
        // list inside its own for-each loop throws ConcurrentModificationException.
        for (InputSource src : newList) {
            if (!getDevice().getUserSwitchState(src)) {
                listToRemove.add(src);
            }
        }
        for (InputSource srcToRemove : listToRemove) {
            newList.remove(srcToRemove);
        }

        boolean changed;
        // The list is refilled in both branches, so it always holds the objects just built; only
        // the return value differs. Example: old [BT, RCA] and new [RCA, BT] gives true, while old
        // and new both [BT, RCA] gives false.
        if (arraysAreEqual(currentInputSources, newList)) {
            currentInputSources.clear();
            for (InputSource src : newList) {
                currentInputSources.add(src);
            }
            changed = false;
        }
        else {
            currentInputSources.clear();
            for (InputSource src : newList) {
                currentInputSources.add(src);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public void update(Observable observable, Object object) {
        // Only DEVICE_READY and DEVICE_CHANGED refresh the view; other events are ignored. The
        // cast assumes the device notifies with a DeviceStateEvent.
        if (observable instanceof AlmandoDevice) {
            AlmandoDevice.DeviceStateEvent event = (AlmandoDevice.DeviceStateEvent)object;
            if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                AppLog.d(TAG, "update", "Device became ready");
                updateView();
            }
            else if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                AppLog.d(TAG, "update", "Device changed");
                updateView();
            }
        }
    }

    public void setInputSource(InputSource src) {
        if (src != null) {
            AppLog.d(TAG, "setInputSource", "To: " + src.getType().toString());
            getDevice().setActiveInputSource(src);
        }
        else {
            AppLog.d(TAG, "setInputSource", "No type");
        }
    }

    /**
     * Turning off only writes KEY_DPL2_ON as 0 and leaves KEY_EQ_MODE as it was. Turning on writes
     * the mode before setting KEY_DPL2_ON to 1. Example: index 3 with on true sends EQ mode 3,
     * then DPL2 on 1, for that source.
     */
    public void setEqualizer(int index, boolean on, InputSource source) {
        if (!on) {
            getDevice().setKeyForSourceWithIndex(source, Configuration.KEY_DPL2_ON, "0");
        }
        else {
            getDevice().setKeyForSourceWithIndex(source, Configuration.KEY_EQ_MODE, Integer.toString(index));
            getDevice().setKeyForSourceWithIndex(source, Configuration.KEY_DPL2_ON, "1");
        }
    }

    // This method returns display ordering for the device type
    private InputSource.SourceType[] sourceDisplayOrderForDevice(AlmandoDevice device) {
        // For each known type, the trigger-voltage flag picks between two orders; any other type
        // falls back to BT then RCA.
        boolean srcHasTriggerVoltage = device.getDeviceData().getBoolValue(Configuration.KEY_SRC1_HAS_TRIGGER_VOLTAGE);
        if (device.getDeviceType() ==  Configuration.DeviceType.TYPE0) {
            return srcHasTriggerVoltage ? new InputSource.SourceType[]{ InputSource.SourceType.DIN, InputSource.SourceType.HDMI, InputSource.SourceType.SPDIF2, InputSource.SourceType.SPDIF1, InputSource.SourceType.BT, InputSource.SourceType.RCA}
                    : new InputSource.SourceType[]{ InputSource.SourceType.HDMI, InputSource.SourceType.SPDIF2, InputSource.SourceType.SPDIF1, InputSource.SourceType.BT, InputSource.SourceType.DIN, InputSource.SourceType.RCA };
        }
        else if (device.getDeviceType() == Configuration.DeviceType.TYPE3) {
            return srcHasTriggerVoltage ? new InputSource.SourceType[]{ InputSource.SourceType.BT, InputSource.SourceType.IN1, InputSource.SourceType.IN2, InputSource.SourceType.SPDIF }
                    : new InputSource.SourceType[]{ InputSource.SourceType.BT, InputSource.SourceType.IN1, InputSource.SourceType.SPDIF, InputSource.SourceType.IN2 };
        }
        else if (device.getDeviceType() == Configuration.DeviceType.TYPE4) {
            return srcHasTriggerVoltage ? new InputSource.SourceType[]{ InputSource.SourceType.BT, InputSource.SourceType.DIN, InputSource.SourceType.SPDIF, InputSource.SourceType.SURROUND }
                    : new InputSource.SourceType[]{ InputSource.SourceType.BT, InputSource.SourceType.SPDIF, InputSource.SourceType.SURROUND, InputSource.SourceType.DIN };
        }

        return new InputSource.SourceType[]{ InputSource.SourceType.BT, InputSource.SourceType.RCA };
    }

    /**
     * True only for TYPE0 with a current source of HDMI or SPDIF2. The adapter adds the balance
     * cell only when this returns true.
     */
    public boolean isBalanceSliderAvailable() {
        boolean available = false;
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
            if (getDevice().getCurrentInputSource() != null) {
                InputSource source = getDevice().getCurrentInputSource();
                if (source.getType().equals(InputSource.SourceType.HDMI) || source.getType().equals(InputSource.SourceType.SPDIF2)) {
                    available = true;
                }
            }
        }
        return available;
    }

    // ----- Private functions -----

    // mapping should contain desired InputSource order; unmapped sources are appended
    private ArrayList<InputSource> mapInputSources(@NonNull ArrayList<InputSource> input, InputSource.SourceType[] mapping) {
        // Takes the first source of each mapped type in mapping order and removes it from input,
        // then appends what remains in input's order, so the call changes input. Example: input
        // [RCA, X, BT] with mapping [BT, RCA, DIN] gives [BT, RCA, X]. DIN is skipped because it
        // is absent, and a second source of a mapped type would go to the tail.
        ArrayList<InputSource> output = new ArrayList<>();
        for (int i = 0; i < mapping.length; i++) {
            InputSource.SourceType srcType = mapping[i];
            InputSource foundSource = null;
            for (InputSource src : input) {
                if (src.getType() == srcType) {
                    foundSource = src;
                    break;
                }
            }
            if (foundSource != null) {
                output.add(foundSource);
                input.remove(foundSource);
            }
        }
        for (InputSource src : input) {
            output.add(src);
        }
        return output;
    }

    @NonNull
    private InputSource filterFirst(@NonNull ArrayList<InputSource> input, InputSource.SourceType filterType) {
        for(InputSource src : input) {
            if (src.getType() == filterType) {
                return src;
            }
        }
        // Never returns null. With no match it returns a new NONE source, so callers can chain
        // calls on the result.
        return new InputSource(InputSource.SourceType.NONE, 0);
    }

    /**
     * Removes only the first source of the given type, if there is one, and returns the same list
     * object.
     */
    private ArrayList<InputSource> removeSource(@NonNull ArrayList<InputSource> input, InputSource.SourceType srcTypeToRemove) {
        InputSource foundSource = null;
        for (InputSource src : input) {
            if (src.getType() == srcTypeToRemove) {
                foundSource = src;
                break;
            }
        }
        if (foundSource != null) {
            input.remove(foundSource);
        }
        return input;
    }

    /**
     * Equal only when both lists have the same size and each pair at the same index compares as 0,
     * so order counts. Two empty lists are equal.
     */
    private boolean arraysAreEqual(ArrayList<InputSource> first, ArrayList<InputSource> second) {
        boolean equal = false;
        if (first.size() == second.size()) {
            int i = 0;
            for (InputSource firstSrc : first) {
                InputSource secondSrc = second.get(i);
                if (secondSrc.compareTo(firstSrc) == 0) {
                    i++;
                }
                else {
                    return equal;
                }
            }
            equal = true;
        }
        return equal;
    }

    private void updateView() {
        // present receives whether the source list changed. The pending flag is cleared only after
        // an actual present.
        if (viewUpdateLockCounter == 0) {
            this.view.present(updateInputSources());
            pendingViewUpdate = false;
        }
        else {
            pendingViewUpdate = true;
        }
    }

    synchronized public void lockUpdate() {
        // Called when a volume or balance control in the adapter reports that user interaction has
        // started.
        viewUpdateLockCounter++;
    }

    synchronized public void unlockUpdate() {
        // A lock dropped by onStart is not released a second time.
        if (viewUpdateLockCounter > 0) viewUpdateLockCounter--;
        if (viewUpdateLockCounter == 0 && pendingViewUpdate) {
            // Posted to the main looper so the view update runs on the UI thread, whichever thread
            // calls unlockUpdate.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
        }
    }
}
