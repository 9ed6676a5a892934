/*
 * Shows the speaker settings for the current device and hands user input to a SpeakerPresenter. In
 * onCreateView the views are bound with ButterKnife, the presenter is created, and the test-tone
 * switch gets a value broker that reads and writes through the presenter. The presenter calls
 * present(), which posts presentSelf() to the main thread. presentSelf() shows or hides sections
 * by device type and WISA support and, for TYPE0 devices, fills the speaker selector, sliders and
 * switches for the selected speaker. onStart starts the presenter and onDetach stops it.
 */
package valvadex.ai_google.almando_control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.FragmentRouter;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;
import valvadex.ai_google.almando_control.controls.ParameterSliderView;
import valvadex.ai_google.almando_control.controls.SectionHeaderView;
import valvadex.ai_google.almando_control.controls.SegmentedView;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.device.WISAController;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;
import valvadex.ai_google.almando_control.services.PresentationService;

import butterknife.BindView;
import butterknife.ButterKnife;

public class SpeakerFragment extends Fragment implements SpeakerView {

    /**
     * Gets the global tint color as its background on each redraw.
     */
    @BindView(R.id.caption)
    LinearLayout caption;

    /**
     * Speaker selector; it is only shown, wired and filled for TYPE0 devices.
     */
    @BindView(R.id.segmentSpeakers)
    SegmentedView speakersSelectorView;

    @BindView(R.id.headerSpeakerName)
    SectionHeaderView speakerName;

    @BindView(R.id.sectionSpeakerSettings)
    LinearLayout sectionSpeakerSettings;

    @BindView(R.id.speakerDistance)
    ParameterSliderView speakerDistance;

    @BindView(R.id.speakerVolume)
    ParameterSliderView speakerVolume;

    @BindView(R.id.checkLargeSpeaker)
    OnOffParameterView checkLargeSpeaker;

    @BindView(R.id.checkTestTone)
    OnOffParameterView checkTestTone;

    @BindView(R.id.sectionTestSignal)
    LinearLayout sectionTestSignal;

    @BindView(R.id.sectionVolume4)
    LinearLayout sectionVolume4;

    @BindView(R.id.sectionSpeakerSelect)
    LinearLayout sectionSpeakerSelect;

    @BindView(R.id.sectionSpeakerType)
    LinearLayout sectionSpeakerType;

    @BindView(R.id.linkSpeakerWirelessConnect)
    LinearLayout linkSpeakerWirelessConnect;

    @BindView(R.id.speakerTypeWirelessConnect)
    TextView speakerTypeWirelessConnect;

    @BindView(R.id.speakerVolumeSL)
    ParameterSliderView speakerVolumeSL;

    @BindView(R.id.speakerVolumeSR)
    ParameterSliderView speakerVolumeSR;

    @BindView(R.id.speakerVolumeLFE)
    ParameterSliderView speakerVolumeLFE;

    /**
     * Replaced on each onCreateView; onStart and onDetach act on whichever presenter is current.
     */
    private SpeakerPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A new presenter is created each time the view is created, after the one of an earlier
        // view is stopped. The last is stopped in onDetach.
        if (presenter != null) presenter.onStop();
        presenter = new SpeakerPresenter(this);
        View view = inflater.inflate(R.layout.speakers_fragment, container, false);
        ButterKnife.bind(this, view);

        // The test-tone switch reads no device key. Its state comes from the presenter for the
        // current test-tone index. Turning it on sets the test-tone index to the selected speaker
        // index, and turning it off stops the tone.
        checkTestTone.setValueBroker(new DeviceData.BoolValueBroker() {
            // Left empty because the key is fixed below and the source is always null.
            @Override
            public void updateKeyAndSource(final String key, final InputSource inputSource) {
            }

            @Override
            public boolean obtainValue() {
                return presenter.isTestToneActive(presenter.getTestToneIndex());
            }

            @Override
            public void propagateValue(final boolean active) {
                if (active) {
                    presenter.setTestToneIndex(presenter.getSpeakerIndex());
                } else {
                    presenter.stopTestTone();
                }
            }

            // The test tone is not tied to any input source.
            @Nullable
            @Override
            public InputSource getSource() {
                return null;
            }

            @Override
            public String getKey() {
                return Configuration.KEY_PLAY_TEST_TONE;
            }
        });

        // A tap only navigates when a WISA configuration is available and does nothing otherwise;
        // the hosting activity must implement FragmentRouter for the cast to succeed.
        linkSpeakerWirelessConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (presenter.getDevice().getWISAController().isConfigurationAvailable()) {
                    ((FragmentRouter) getActivity()).goToView("WIRELESSCONNECT");
                }
            }
        });

        return view;
    }

    /**
     * Can be called from any thread, such as the presenter's device observer. The work is posted
     * to the main looper and skipped if the fragment is no longer attached by the time it runs.
     */
    public void present() {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        if (isAdded()) presentSelf();
                    }
                });
    }

    private void presentSelf() {
        if (isAdded()) {
            caption.setBackgroundColor(PresentationService.getInstance().globalTintColor());

            // Most sections appear only for TYPE0 devices, while the wireless link depends on WISA
            // support rather than device type.
            Extensions.makeConditionallyVisible(sectionSpeakerSettings, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));
            Extensions.makeConditionallyVisible(sectionTestSignal, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));
            Extensions.makeConditionallyVisible(speakersSelectorView, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));
            Extensions.makeConditionallyVisible(sectionTestSignal, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));
            Extensions.makeConditionallyVisible(sectionSpeakerSelect, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0));
            Extensions.makeConditionallyVisible(linkSpeakerWirelessConnect, (presenter.getDevice().getWISAController().isWISASupported()));

            if (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
                // Set again on each redraw, replacing the previous listener.
                speakersSelectorView.setListener(new SegmentedView.UserInteractionListener() {
                    @Override
                    public void onItemSelected(final int index) {
                        presenter.selectSpeaker(index);
                    }
                });
            }

            if (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
                speakersSelectorView.setItems(presenter.getTitles());
                speakersSelectorView.setPosition(presenter.getSelectedSpeaker());
                // Without a current input source the selector and the per-speaker controls stay
                // visible but disabled.
                speakersSelectorView.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
                speakersSelectorView.setTintColor(PresentationService.getInstance().globalTintColor());
            }

            if (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
                // The slider and switch keys are rebound to the selected speaker on every redraw,
                // so choosing another speaker changes which parameters they edit.
                speakerName.setTitle(fullSpeakerName(presenter.getSelectedTitle()));
                speakerDistance.setSliderKey(presenter.getSelectedDistanceKey(), presenter.getDevice().getCurrentInputSource());
                speakerVolume.setSliderKey(presenter.getSelectedVolumeKey(), presenter.getDevice().getCurrentInputSource());
                checkLargeSpeaker.setKey(presenter.getLargeSpeakerKey());
                checkLargeSpeaker.setParameterName(largeSpeakerTitle());
                speakerDistance.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
                speakerVolume.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
                checkLargeSpeaker.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
                checkTestTone.updateContent();
            }

            Extensions.makeConditionallyVisible(sectionSpeakerType, (presenter.getDevice().getWISAController().isWISASupported()));

            // sectionVolume4 shows for TYPE4 and TYPE3, but the SL, SR and LFE sliders inside it
            // show only for TYPE4.
            Extensions.makeConditionallyVisible(sectionVolume4, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4 || presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE3));
            Extensions.makeConditionallyVisible(speakerVolumeSL, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4));
            Extensions.makeConditionallyVisible(speakerVolumeSR, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4));
            Extensions.makeConditionallyVisible(speakerVolumeLFE, (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE4));

            // When WISA is supported, an available configuration gets the configuration text in
            // mainDark; otherwise it gets the not-available text in the inactive color. Without
            // WISA support the text is left as it is.
            if (presenter.getDevice().getWISAController().isWISASupported()) {
                if (presenter.getDevice().getWISAController().isConfigurationAvailable()) {
                    speakerTypeWirelessConnect.setTextColor(PresentationService.getInstance().getPaletteColor(R.color.mainDark));
                    speakerTypeWirelessConnect.setText(R.string.parameter_speaker_wisa_configuration);
                } else {
                    speakerTypeWirelessConnect.setTextColor(PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor));
                    speakerTypeWirelessConnect.setText(R.string.parameter_speaker_wisa_not_available);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    /**
     * Matches a speaker title, ignoring case, to a WISAController slot constant; null or unknown
     * titles give 0.
     */
    private int slotIndex(@Nullable String currentTitle) {
        int result = 0;
        if (currentTitle != null) {
            if (currentTitle.equalsIgnoreCase("L")) result = WISAController.SLOT_FL;
            else if (currentTitle.equalsIgnoreCase("C")) result = WISAController.SLOT_C;
            else if (currentTitle.equalsIgnoreCase("R")) result = WISAController.SLOT_FR;
            else if (currentTitle.equalsIgnoreCase("SL")) result = WISAController.SLOT_SL;
            else if (currentTitle.equalsIgnoreCase("SR")) result = WISAController.SLOT_SR;
            else if (currentTitle.equalsIgnoreCase("LFE")) result = WISAController.SLOT_LFE;
        }
        return result;
    }

    /**
     * Uses the same title matching as slotIndex but returns a localized name; null or unknown
     * titles give an empty header title.
     */
    @NonNull
    private String fullSpeakerName(@Nullable String currentTitle) {
        String result = "";
        if (currentTitle != null) {
            if (currentTitle.equalsIgnoreCase("L")) result = getResources().getString(R.string.speaker_l);
            else if (currentTitle.equalsIgnoreCase("C")) result = getResources().getString(R.string.speaker_c);
            else if (currentTitle.equalsIgnoreCase("R")) result = getResources().getString(R.string.speaker_r);
            else if (currentTitle.equalsIgnoreCase("SL")) result = getResources().getString(R.string.speaker_sl);
            else if (currentTitle.equalsIgnoreCase("SR")) result = getResources().getString(R.string.speaker_sr);
            else if (currentTitle.equalsIgnoreCase("LFE")) result = getResources().getString(R.string.speaker_lfe);
        }
        return result;
    }

    /**
     * Stops the presenter created last; earlier ones were stopped in onCreateView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        presenter.onStop();
    }

    /**
     * Only a title equal to "LFE" gets the LFE label, and this check is case-sensitive, unlike the
     * lookups above; null and any other title get the normal large-speaker label.
     */
    private String largeSpeakerTitle() {
        return ((presenter.getSelectedTitle() ==  null) || !presenter.getSelectedTitle().equals("LFE")) ?
                getActivity().getResources().getString(R.string.parameter_large_speaker) :
                getActivity().getResources().getString(R.string.parameter_large_speaker_lfe);
    }

    /**
     * Only logs the result code and the TYPE extra; the result changes nothing else.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppLog.d("SpeakerFragment", "onActivityResult", "result: " + resultCode);
        if (data != null) AppLog.d("SpeakerFragment", "onActivityResult", "type: " + data.getStringExtra("TYPE"));
    }
}
