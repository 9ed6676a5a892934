/*
 * Builds and drives the settings screen for a connected device. onCreateView inflates the layout,
 * binds views through ButterKnife, creates a SettingsPresenter and wires click and toggle
 * listeners. present(), the SettingsView callback, shows or hides sections according to the device
 * type and attaches value brokers that read and write device state through the presenter. The
 * presenter and both progress dialogs are created in onCreateView and reached by every listener,
 * broker and dialog callback, so those must only run after it. Restart and factory-reset flows
 * post their dialog work to the main looper, and onStart/onStop forward the lifecycle to the
 * presenter.
 */
package valvadex.ai_google.almando_control.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.BuildConfig;
import valvadex.ai_google.almando_control.MainController;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the view side of a view/presenter pair: SettingsPresenter supplies the device, and
 * this fragment renders its state and forwards user actions back to it.
 */
public class SettingsFragment extends Fragment implements SettingsView {

    @BindView(R.id.linkSite)
    LinearLayout linkSite;

    @BindView(R.id.sectionBOSettings)
    LinearLayout sectionBOSettings;

    @BindView(R.id.checkSurroundVoltage)
    OnOffParameterView checkSurroundVoltage;

    @BindView(R.id.checkDINVoltage)
    OnOffParameterView checkDINVoltage;

    @BindView(R.id.linkFirmwareUpdate)
    LinearLayout linkFirmwareUpdate;

    @BindView(R.id.linkResetToFactory)
    LinearLayout linkResetToFactory;

    @BindView(R.id.sectionLoeweSettings)
    LinearLayout sectionLoeweSettings;

    @BindView(R.id.linkManual)
    LinearLayout linkManual;

    @BindView(R.id.linkRestartDevice)
    LinearLayout linkRestartDevice;

    @BindView(R.id.labelAppVersion)
    TextView labelAppVersion;

    @BindView(R.id.checkPairedInputs)
    OnOffParameterView checkPairedInputs;

    /**
     * Null until onCreateView runs; every listener and value broker below dereferences it when
     * invoked.
     */
    private SettingsPresenter presenter;

    /**
     * Spinner for a device restart, built once in onCreateView and configured again on each
     * showResetProgress call.
     */
    ProgressDialog resetProgressDialog;

    /**
     * Spinner for a factory reset, shown and hidden through the SettingsView callbacks
     * showResetToDefaultsProgress and hideResetToDefaultsProgress.
     */
    ProgressDialog resetDefaultsDialog;
    @BindView(R.id.sectionPairedInputs)
    LinearLayout sectionPairedInputs;
    @BindView(R.id.sectionGNDSwitch)
    LinearLayout sectionGNDSwitch;

    @BindView(R.id.checkSurroundVoltageSeparator)
    LinearLayout checkSurroundVoltageSeparator;

    /**
     * Toggles are filled in source order by present(), so only the first four switchable sources
     * get one.
     */
    @BindViews({R.id.checkInput1,
                R.id.checkInput2,
                R.id.checkInput3,
                R.id.checkInput4
    })
    List<OnOffParameterView> checkInputViews;

    /**
     * Separator i sits between toggle i and toggle i+1: present() shows separator viewIndex-1 when
     * toggle viewIndex is used, so with four toggles at most the first three separators become
     * visible.
     */
    @BindViews({R.id.checkInput1Separator,
                R.id.checkInput2Separator,
                R.id.checkInput3Separator,
                R.id.checkInput4Separator
    })
    List<LinearLayout> checkInputViewsSeparators;

    /**
     * Each toggle maps to one bit of the KEY_GND_INOUT number: the first to bit value 1, the
     * second to bit value 2.
     */
    @BindViews({R.id.checkGNDOne,
                R.id.checkGNDTwo})
    List<OnOffParameterView> checkGNDViews;

    /**
     * Must complete before present(), onStart or any dialog callback, because it creates the
     * presenter and both progress dialogs that those use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.d("SettingsFragment", "onCreateView", "called");
        // Created before the listeners are registered so they can capture it; the presenter
        // receives this fragment as its SettingsView.
        presenter = new SettingsPresenter(this);

        // Get the view
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Fills every @BindView and @BindViews field from the inflated tree; any field used before
        // this call would still be null.
        ButterKnife.bind(this, view);

        linkSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                startActivity(browserIntent);
            }
        });

        linkManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fallback kept when the device type matches none of the four cases below; the
                // type is read at click time, not when the listener is registered.
                String urlToOpen = "https://www.vendor.example";
                switch (presenter.getDevice().getDeviceType()) {
                    case TYPE0:
                        urlToOpen = getResources().getString(R.string.url_manual_type0);
                        break;
                    case TYPE2:
                        urlToOpen = getResources().getString(R.string.url_manual_type2);
                        break;
                    case TYPE3:
                        urlToOpen = getResources().getString(R.string.url_manual_type3);
                        break;
                    case TYPE4:
                        urlToOpen = getResources().getString(R.string.url_manual_type4);
                        break;

                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                startActivity(browserIntent);
            }
        });

        linkRestartDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerDeviceReset();
            }
        });

        linkFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainController.getInstance().openFirmwareView();
            }
        });

        // Stays "N/A" if the package lookup throws or returns null.
        labelAppVersion.setText("N/A");
        PackageManager manager = this.getActivity().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                    this.getActivity().getPackageName(), 0);

            if(info != null) {
                // Example: versionName 1.2, versionCode 34 and FIRMWARE_SOURCE "TEST" give "1.2
                // (34) I"; any other firmware source drops the suffix.
                labelAppVersion.setText(info.versionName + " (" + info.versionCode + ")" + ("TEST".equals(BuildConfig.FIRMWARE_SOURCE) ? " I" : ""));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, so the label keeps "N/A".
            e.printStackTrace();
        }

        linkResetToFactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Factory reset runs only from the positive button; the negative button's empty
                // handler just lets the dialog close.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_reset_defaults)
                        .setMessage(R.string.alert_message_reset_defaults)
                        .setPositiveButton(R.string.button_reset_defaults, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.executeFactoryReset();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        // Only a change to on writes anything: for the HDMI and SPDIF2 sources that Configuration
        // defines for this device type, KEY_INPUT_APP_VOLUME_CONTROL is set to "1", and a source
        // the configuration lacks is skipped; switching off changes nothing here.
        checkPairedInputs.setOnCheckChangedByUserListener(new OnOffParameterView.OnCheckChangedByUserListener() {
            @Override
            public void onCheckChanged(boolean newState) {
                AppLog.d("SettingsFragment", "onClick", "value: " + newState);

                if(newState) {
                    // make defaults wherever necessary
                    InputSource srcHDMI = Configuration.getInputSourceBySourceType(presenter.getDevice().getDeviceType(), InputSource.SourceType.HDMI);
                    if(srcHDMI != null) {
                        presenter.getDevice().setKeyForSourceWithIndex(srcHDMI, Configuration.KEY_INPUT_APP_VOLUME_CONTROL, "1");
                    }
                    InputSource srcSPDIF2 = Configuration.getInputSourceBySourceType(presenter.getDevice().getDeviceType(), InputSource.SourceType.SPDIF2);
                    if(srcSPDIF2 != null) {
                        presenter.getDevice().setKeyForSourceWithIndex(srcSPDIF2, Configuration.KEY_INPUT_APP_VOLUME_CONTROL, "1");
                    }
                }
            }
        });

        // Both dialogs are tied to the current activity and reused by later posts rather than
        // rebuilt.
        resetProgressDialog = new ProgressDialog(getActivity());
        resetDefaultsDialog = new ProgressDialog(getActivity());

        return view;
    }

    /**
     * Recomputes visibility and bindings from the device type on each call: TYPE2 hides the first
     * settings section, firmware update and factory reset; TYPE0 shows its own section and paired
     * inputs; TYPE4 shows surround voltage; TYPE3 and TYPE4 show the GND switch.
     */
    @Override
    public void present() {
        // show / hide sections
        Extensions.makeConditionallyVisible(sectionBOSettings, presenter.getDevice().getDeviceType() != Configuration.DeviceType.TYPE2);

        // Loewe settings
        Extensions.makeConditionallyVisible(sectionLoeweSettings, presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0);

        // surround voltage box
        Extensions.makeConditionallyVisible(checkSurroundVoltage, presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4);
        Extensions.makeConditionallyVisible(checkSurroundVoltageSeparator, presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4);
        // Names the DIN voltage toggle after the source at the index Configuration reports for the
        // DIN trigger switch, or an empty name when no source exists there.
        InputSource DINSource = Configuration.getInputSourceByIndex(presenter.getDevice().getDeviceType(), Configuration.getSourceIdxOfDINWithTriggerSwitch(presenter.getDevice().getDeviceType()));
        checkDINVoltage.setParameterName(DINSource != null ? DINSource.getName() : "");

        // surround voltage box name
        InputSource surroundSource = Configuration.getInputSourceByIndex(presenter.getDevice().getDeviceType(), 4);
        // Same pattern with a fixed index of 4: an empty name is used when the configuration has
        // no source at that index.
        checkSurroundVoltage.setParameterName(surroundSource != null ? surroundSource.getName() : "");

        // All input toggles and separators are hidden first so that only those matching the
        // current sources are shown again below.
        for(OnOffParameterView view : checkInputViews) {
            view.setVisibility(View.GONE);
        }

        for(LinearLayout view : checkInputViewsSeparators) {
            view.setVisibility(View.GONE);
        }

        // viewIndex counts every source, even past the fourth, but only indices 0 to 3 get a
        // toggle; extra sources are skipped.
        int viewIndex = 0;
        final ArrayList<InputSource> sources = presenter.getSwitchableSources();
        for (InputSource source : sources) {
            // Captured per iteration so each broker keeps its own source's index as its key.
            final String key = source.getIndex().toString();
            if(viewIndex < checkInputViews.size()) {
                checkInputViews.get(viewIndex).setVisibility(View.VISIBLE);
                checkInputViews.get(viewIndex).setParameterName(source.getName());
                // obtainValue and propagateValue look the source up again from the key and device
                // type at call time, reading or writing its user switch state; updateKeyAndSource
                // ignores changes and getSource returns null.
                checkInputViews.get(viewIndex).setValueBroker(new DeviceData.BoolValueBroker() {
                    @Override
                    public String getKey() {
                        return key;
                    }

                    @Override
                    public void updateKeyAndSource(String newKey, InputSource newSource) {

                    }

                    @Override
                    public boolean obtainValue() {
                        return presenter.getDevice().getUserSwitchState(Configuration.getInputSourceByIndex(presenter.getDevice().getDeviceType(), Extensions.parseInt(getKey(), 0)));
                    }

                    @Override
                    public void propagateValue(boolean newValue) {
                        presenter.getDevice().setUserSwitchState(Configuration.getInputSourceByIndex(presenter.getDevice().getDeviceType(), Extensions.parseInt(getKey(), 0)), newValue);
                    }

                    @Nullable
                    @Override
                    public InputSource getSource() {
                        return null;
                    }
                });
                // Called only after name and broker are set, so the toggle is refreshed with both
                // in place.
                checkInputViews.get(viewIndex).updateContent();

                // Example: with three sources, toggles 0 to 2 show along with separators 0 and 1,
                // none before the first toggle.
                if(viewIndex > 0) {
                    checkInputViewsSeparators.get(viewIndex - 1).setVisibility(View.VISIBLE);
                }
            }

            viewIndex ++;
        }

        // Standby gnd switch
        Extensions.makeConditionallyVisible(sectionGNDSwitch, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4) || (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE3));
        // Repeats the visibility condition above; viewIndex is reset because the input loop left
        // it at the source count.
        if((presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4) || (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE3)) {
            viewIndex = 0;
            final ArrayList<InputSource> gndSources = presenter.getGNDSources();
            for (InputSource source : gndSources) {
                // each GND view controls one bit of the 0x2200 value
                final int bitIndex = viewIndex;
                if(viewIndex < checkGNDViews.size()) {
                    checkGNDViews.get(viewIndex).setVisibility(View.VISIBLE);
                    checkGNDViews.get(viewIndex).setParameterName(source.getName());
                    checkGNDViews.get(viewIndex).setValueBroker(new DeviceData.BoolValueBroker() {
                        @Override
                        public String getKey() {
                            return Configuration.KEY_GND_INOUT;
                        }

                        @Override
                        public void updateKeyAndSource(String newKey, InputSource newSource) {

                        }

                        @Override
                        public boolean obtainValue() {
                            Integer value = presenter.getDevice().getDeviceData().getNumberValue(getKey());
                            // Example: bitIndex 1 gives mask 2; a stored value of 3 reads as on, a
                            // value of 1 as off.
                            int bitVal = 1 << bitIndex;
                            return (value & bitVal) != 0;
                        }

                        @Override
                        public void propagateValue(boolean newValue) {
                            Integer currentValue = presenter.getDevice().getDeviceData().getNumberValue(getKey());
                            int bitVal = 1 << bitIndex;
                            // Clears the bit, then sets it if newValue is true: value 3, bitIndex
                            // 0 and newValue false give 3 & ~1 = 2, written back as "2" under the
                            // same key with the other bit untouched.
                            currentValue = (currentValue & ~bitVal) | (newValue ? bitVal : 0);
                            presenter.getDevice().setKey(getKey(), currentValue.toString());
                        }

                        @Nullable
                        @Override
                        public InputSource getSource() {
                            return null;
                        }
                    });
                    checkGNDViews.get(viewIndex).updateContent();
                }

                viewIndex ++;
            }

        }

        // paired inputs
        Extensions.makeConditionallyVisible(sectionPairedInputs, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));

        // update / reset device
        Extensions.makeConditionallyVisible(linkFirmwareUpdate, presenter.getDevice().getDeviceType() != Configuration.DeviceType.TYPE2);
        Extensions.makeConditionallyVisible(linkResetToFactory, presenter.getDevice().getDeviceType() != Configuration.DeviceType.TYPE2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter exists here because onCreateView precedes onStart in the fragment
        // lifecycle.
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwards the stop to the presenter after the fragment's own stop handling.
        presenter.onStop();
    }


    /**
     * Only OK goes on to showResetProgress; Cancel's empty handler just closes the dialog.
     */
    private void triggerDeviceReset() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_title_reset_device)
                .setMessage(R.string.alert_msg_reset_device)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showResetProgress();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    /**
     * The spinner is posted while resetDevice is called directly, so when this runs on the main
     * thread the reset request goes out before the spinner appears.
     */
    private void showResetProgress() {
        // Show spinner
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog if the fragment has left its activity before the post runs,
                // since getString and getResources need it attached.
                if(isAdded()) {
                    resetProgressDialog.setMessage(getString(R.string.dialog_message_resetting));
                    resetProgressDialog.setIndeterminate(true);
                    resetProgressDialog.setTitle(getResources().getString(R.string.item_label_restart));
                    resetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    resetProgressDialog.setCancelable(false);
                    resetProgressDialog.show();
                }
            }
        });

        // trigger reset
        presenter.resetDevice();

        // hide reset progress and reconnect
        Handler handler = new Handler(Looper.getMainLooper());
        // After a fixed 10000 ms the spinner is dismissed and the presenter reconnects, whether or
        // not the device reported anything in between.
        handler.postDelayed(new Runnable() {
            public void run() {
                resetProgressDialog.dismiss();
                presenter.reconnect();
            }
        }, 10000);
    }

    /**
     * Posting to the main looper lets callers on any thread use this; the dialog is configured and
     * shown only while the fragment is attached.
     */
    @Override
    public void showResetToDefaultsProgress() {
        // Show spinner
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    resetDefaultsDialog.setMessage(getString(R.string.alert_message_resetting_defaults));
                    resetDefaultsDialog.setIndeterminate(true);
                    resetDefaultsDialog.setTitle(getResources().getString(R.string.alert_title_resetting_defaults));
                    resetDefaultsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    resetDefaultsDialog.setCancelable(false);
                    resetDefaultsDialog.show();
                }
            }
        });
    }

    /**
     * hide() keeps the dialog instance, which showResetToDefaultsProgress shows again on a later
     * reset; nothing happens if the fragment is detached when the post runs.
     */
    @Override
    public void hideResetToDefaultsProgress() {
        AppLog.d("SettingsFragment", "hideResetToDefaultsProgress", "called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    resetDefaultsDialog.hide();
                }
            }
        });
    }

    /**
     * Builds a new alert on each call with a single OK button whose handler only closes it;
     * skipped if the fragment is detached when the post runs.
     */
    @Override
    public void showResetToDefaultsFailedAlert() {
        // Show failure alert
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.alert_message_defaults_download_failed)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
            }
        });

    }
}
