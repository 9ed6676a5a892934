/*
 * Shows the connection state of the current device and, once the device reports it is ready, one
 * switch row per feature; a row's visibility depends on the device type and its checked state on
 * the stored flag register. The activity observes the current device from onStart to onStop, and
 * device events drive the status label and updateFeatureState. Toggling a switch sends a raw "set"
 * command. On a reply the stored flag register is overwritten and the rows are redrawn; on failure
 * the switch is flipped back. The doNotReactOnSwitchChange flag separates user toggles from
 * programmatic ones, so redrawing never sends commands.
 */
package valvadex.ai_google.almando_control.expert;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.MainController;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.PresentationService;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * View to present device status data to the user.
 */
public class ExpertModeActivity extends AppCompatActivity implements Observer {

    /**
     * Features shown in the expert view; each value is a key into the three per-feature maps
     * filled in onCreate.
     */
    public enum Feature {
        WISA,
        TOSLINK
    }

    private static final String TAG = "ExpertModeActivity";

    @BindView(R.id.statusLabel)
    TextView statusLabel;

    @BindView(R.id.statusDeviceId)
    TextView statusDeviceId;

    @BindView(R.id.featureWISA)
    LinearLayout featureWISA;

    @BindView(R.id.featureNameWISA)
    TextView featureNameWISA;

    @BindView(R.id.switchWISA)
    Switch switchWISA;

    @BindView(R.id.featureTOSLINK)
    LinearLayout featureTOSLINK;

    @BindView(R.id.featureNameTOSLINK)
    TextView featureNameTOSLINK;

    @BindView(R.id.switchTOSLINK)
    Switch switchTOSLINK;

    // values written to the 0xE0E0 flag register to switch a feature on
    private static int WISA_VALUE = 128;
    private static int TOSLINK_VALUE = 1;

    // appended to every "set" command sent to the device
    private static String MAGIC = "bl2cKe5%aL!w";

    /**
     * Lookup tables from each feature to its switch, its row container and its name label, so the
     * loops work per feature instead of per view; they must hold the same keys, since
     * updateFeatureState reads labelForFeature using the keys of switchForFeature.
     */
    HashMap<Feature, Switch> switchForFeature = new HashMap<>();
    HashMap<Feature, LinearLayout> entryForFeature = new HashMap<>();
    HashMap<Feature, TextView> labelForFeature = new HashMap<>();

    /**
     * True while code itself calls setChecked, so the switch listener ignores those callbacks;
     * without it, redrawing the switches from stored data would send "set" commands back to the
     * device.
     */
    private boolean doNotReactOnSwitchChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert);

        // Fills every @BindView field; the maps below would otherwise receive null views.
        ButterKnife.bind(this);

        switchForFeature.put(Feature.WISA, switchWISA);
        switchForFeature.put(Feature.TOSLINK, switchTOSLINK);

        labelForFeature.put(Feature.WISA, featureNameWISA);
        labelForFeature.put(Feature.TOSLINK, featureNameTOSLINK);

        entryForFeature.put(Feature.WISA, featureWISA);
        entryForFeature.put(Feature.TOSLINK, featureTOSLINK);

        // add switch listeners
        for(final Feature feature : switchForFeature.keySet()) {
            Switch s = switchForFeature.get(feature);
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only toggles made while the flag is down reach changeFeatureState.
                    if (!doNotReactOnSwitchChange) {
                        AppLog.d(TAG, "onCheckedChanged", "Checked? " + String.valueOf(isChecked));
                        changeFeatureState(feature, isChecked);
                    }
                }
            });
        }

        // set default values of the controls
        statusLabel.setText("Disconnected");
        statusDeviceId.setText("");
        // Hides every feature row until the device reports DEVICE_READY.
        updateFeatureState(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        statusLabel.setText("Connecting ...");

        // Paired with deleteObserver in onStop, so events reach the activity only while it is
        // started; both calls use whatever device getCurrentDevice returns at that moment.
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
        MainController.getInstance().onAppBecameActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceConnector.getInstance().getCurrentDevice().deleteObserver(this);
    }

    /**
     * Handles device events by casting data to DeviceStateEvent without a check, so an
     * AlmandoDevice is expected to notify only with those values. DEVICE_CHANGED only logs; rows
     * are refreshed on DEVICE_READY and hidden on disconnect or failure.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof AlmandoDevice) {
            AlmandoDevice.DeviceStateEvent e = (AlmandoDevice.DeviceStateEvent) data;
            if (e.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                AppLog.d(TAG, "update", "Device became ready");
                updateFeatureState(true);
            } else if (e.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                AppLog.d(TAG, "update", "Device changed");
            } else if (e.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CONNECTED)) {
                AppLog.d(TAG, "update", "Device connected");

                statusLabel.setText("Connected");
                // Shows the device identifier with every colon removed, so an identifier such as
                // "AA:BB:CC" is shown as "AABBCC".
                statusDeviceId.setText(DeviceConnector.getInstance().getCurrentDevice().getDeviceIdentifier().replaceAll(":", ""));
            } else if (e.equals(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED)) {
                AppLog.d(TAG, "update", "Device connected");
                statusLabel.setText("Disconnected");
                updateFeatureState(false);
            } else if (e.equals(AlmandoDevice.DeviceStateEvent.DEVICE_FAILED)) {
                AppLog.d(TAG, "update", "Device connected");
                statusLabel.setText("Failed to connect");
                updateFeatureState(false);
            }
        }
    }

    /**
     * With enabled false every row is hidden and the switches and labels keep their last state.
     * With true, a row is shown only when isFeatureAvailable accepts it, and then each switch and
     * label colour is set from isFeatureEnabled: orange when on, white when off.
     */
    private void updateFeatureState(boolean enabled) {
        // update the feature availability first
        for(Feature feature : entryForFeature.keySet()) {

            LinearLayout ll = entryForFeature.get(feature);
            boolean showElement = false;
            if (enabled && isFeatureAvailable(feature)) {
                // show the item
                showElement = true;
            }

            ll.setVisibility(showElement ? View.VISIBLE : View.GONE);
        }

        if (enabled) {
            // update the state of the switches
            doNotReactOnSwitchChange = true;
            for(final Feature feature : switchForFeature.keySet()) {
                Switch s = switchForFeature.get(feature);
                s.setChecked(isFeatureEnabled(feature));
            }
            for(final Feature feature : switchForFeature.keySet()) {
                TextView t = labelForFeature.get(feature);
                t.setTextColor((isFeatureEnabled(feature)) ?
                        PresentationService.getInstance().getPaletteColor(R.color.orange) :
                        PresentationService.getInstance().getPaletteColor(R.color.white));
            }
            doNotReactOnSwitchChange = false;
        }
    }

    /**
     * WISA is offered only on TYPE4 devices and TOSLINK only on TYPE3, so at most one of the two
     * rows is visible for a given device type; any other feature counts as unavailable.
     */
    private boolean isFeatureAvailable(Feature feature) {
        boolean retVal = true;

        switch(feature) {
            case WISA: {
                if (DeviceConnector.getInstance().getCurrentDevice().getDeviceType() != Configuration.DeviceType.TYPE4) {
                    retVal = false;
                }
                break;
            }
            case TOSLINK: {
                if (DeviceConnector.getInstance().getCurrentDevice().getDeviceType() != Configuration.DeviceType.TYPE3) {
                    retVal = false;
                }
                break;
            }
            default:
                retVal = false;
        }

        return retVal;
    }

    /**
     * Reads the stored flag register, not the device itself. Both features count as on when the
     * value is positive and off when it is zero or negative; for example a stored 1 marks both as
     * on. The value is unboxed and toString is called on it, so a null from getNumberValue throws
     * NullPointerException.
     */
    private boolean isFeatureEnabled(Feature feature) {
        boolean retVal = true;

        AlmandoDevice device = DeviceConnector.getInstance().getCurrentDevice();

        Integer flagRegister = device.getDeviceData().getNumberValue(Configuration.KEY_FLAG_REGISTER);
        AppLog.d(TAG, "isFeatureEnabled", "Flag register: " + flagRegister.toString());
        switch(feature) {
            case WISA: {
                if (flagRegister <= 0) {
                    retVal = false;
                }
                break;
            }
            case TOSLINK: {
                if (flagRegister <= 0) {
                    retVal = false;
                }
                break;
            }
            default:
                retVal = false;
        }

        return retVal;
    }

    /**
     * Sends one raw command per toggle. Switching on sends the feature's value, 128 for WISA and 1
     * for TOSLINK; switching off sends 0. MAGIC is appended in both cases. The reply text is
     * ignored: any reply stores the same number in the flag register and redraws. A failure
     * restores the switch to its previous state and redraws.
     */
    private void changeFeatureState(Feature feature, boolean newState) {
        if (feature == Feature.WISA) {
            if (newState == true) {
                String command = "set 0x0xE0E0 " + WISA_VALUE + " " + MAGIC;
                DeviceConnector.getInstance().getCurrentDevice().readRaw(command, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String response) {
                        // set the underlying system
                        DeviceConnector.getInstance().getCurrentDevice().getDeviceData().setValue(Configuration.KEY_FLAG_REGISTER, String.valueOf(WISA_VALUE));
                        updateFeatureState(true);
                    }
                    @Override
                    public void onFailure() {
                        // Puts the switch back to off without triggering the listener, and the
                        // redraw then re-syncs all switches from the unchanged stored register.
                        setFeatureSwitchTo(feature, false);
                        updateFeatureState(true);
                    }
                });
            } else {
                // Switching off writes 0, which replaces the whole stored register value rather
                // than clearing only this feature's value.
                String command = "set 0x0xE0E0 " + 0 + " " + MAGIC;
                DeviceConnector.getInstance().getCurrentDevice().readRaw(command, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String response) {
                        // set the underlying system
                        DeviceConnector.getInstance().getCurrentDevice().getDeviceData().setValue(Configuration.KEY_FLAG_REGISTER, String.valueOf(0));
                        updateFeatureState(true);
                    }
                    @Override
                    public void onFailure() {
                        // Restores the switch to on silently, since the device did not confirm the
                        // change.
                        setFeatureSwitchTo(feature, true);
                        updateFeatureState(true);
                    }
                });
            }
        } else if (feature == Feature.TOSLINK) {
            if (newState == true) {
                String command = "set 0x0xE0E0 " + TOSLINK_VALUE + " " + MAGIC;
                DeviceConnector.getInstance().getCurrentDevice().readRaw(command, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String response) {
                        // set the underlying system
                        DeviceConnector.getInstance().getCurrentDevice().getDeviceData().setValue(Configuration.KEY_FLAG_REGISTER, String.valueOf(TOSLINK_VALUE));
                        updateFeatureState(true);
                    }
                    @Override
                    public void onFailure() {
                        setFeatureSwitchTo(feature, false);
                        updateFeatureState(true);
                    }
                });
            } else {
                String command = "set 0x0xE0E0 " + 0 + " " + MAGIC;
                DeviceConnector.getInstance().getCurrentDevice().readRaw(command, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String response) {
                        // set the underlying system
                        DeviceConnector.getInstance().getCurrentDevice().getDeviceData().setValue(Configuration.KEY_FLAG_REGISTER, String.valueOf(0));
                        updateFeatureState(true);
                    }
                    @Override
                    public void onFailure() {
                        setFeatureSwitchTo(feature, true);
                        updateFeatureState(true);
                    }
                });
            }
        }
    }

    /**
     * Changes one switch silently by raising doNotReactOnSwitchChange around setChecked, so a
     * reverted toggle does not send another command.
     */
    private void setFeatureSwitchTo(Feature feature, boolean value) {
        doNotReactOnSwitchChange = true;
        // update the state of the switches
        Switch s = switchForFeature.get(feature);
        s.setChecked(value);
        doNotReactOnSwitchChange = false;
    }

}
