/*
 * Fragment that shows and edits a device's per-input audio settings (treble, bass, loudness,
 * volume, internal volume control, lipsync and, on one device type, downmix). It owns an
 * InputPresenter, creating a new one with each view and forwarding onStart and onDetach to it.
 * ButterKnife binds the ten views. present() is the callback through which the presenter redraws,
 * and it binds each control to the presenter's parameter key and the current input source.
 */
package valvadex.ai_google.almando_control.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;
import valvadex.ai_google.almando_control.controls.ParameterSliderView;
import valvadex.ai_google.almando_control.controls.SegmentedView;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.Extensions;
import valvadex.ai_google.almando_control.services.PresentationService;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The presenter calls present() through InputView whenever the displayed data should be refreshed.
 */
public class InputFragment extends Fragment implements InputView {

    private static final String TAG = "InputFragment";
    @BindView(R.id.caption)
    LinearLayout caption;
    @BindView(R.id.inputSettingTreble)
    ParameterSliderView inputSettingTreble;
    @BindView(R.id.inputSettingBass)
    ParameterSliderView inputSettingBass;
    @BindView(R.id.checkLoudness)
    OnOffParameterView checkLoudness;
    @BindView(R.id.checkInternalVolumeControl)
    OnOffParameterView checkInternalVolumeControl;
    @BindView(R.id.inputLipsync)
    ParameterSliderView inputLipsync;
    @BindView(R.id.sectionDownmix)
    LinearLayout sectionDownmix;
    @BindView(R.id.sectionLipsync)
    LinearLayout sectionLipsync;


    private InputPresenter presenter;

    @BindView(R.id.segmentDownmix)
    SegmentedView downmixSelectorView;
    @BindView(R.id.inputVolume)
    ParameterSliderView inputVolume;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new presenter is created with every view creation, before binding, so present() can
        // always reach it. The one of an earlier view is stopped first.
        if (this.presenter != null) this.presenter.onStop();
        this.presenter = new InputPresenter(this);
        View view = inflater.inflate(R.layout.inputs_fragment, container, false);
        ButterKnife.bind(this, view);
        // Set after binding, since the field is null until ButterKnife.bind has run.
        checkInternalVolumeControl.setReverseLogic(true);
        return view;
    }

    @Override
    public void present() {


        // Skips the redraw when the fragment is not attached to an activity, since presenter
        // callbacks can come in then.
        if (isAdded()) {
            caption.setBackgroundColor(PresentationService.getInstance().globalTintColor());

            // Only TYPE0 devices show the downmix selector; for all others the section is removed
            // from the layout.
            if (presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
                sectionDownmix.setVisibility(View.VISIBLE);

                downmixSelectorView.setItems(presenter.getDownmixTitles());
                downmixSelectorView.setPosition(presenter.getCurrentDownmixIndex());
                // The listener is replaced on each redraw and passes the chosen segment index to
                // the presenter.
                downmixSelectorView.setListener(new SegmentedView.UserInteractionListener() {
                    @Override
                    public void onItemSelected(int index) {
                        presenter.selectDownmix(index);
                    }
                });
                // Every control is disabled while the device has no current input source, since
                // its settings are stored per source.
                downmixSelectorView.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
                downmixSelectorView.setTintColor(PresentationService.getInstance().globalTintColor());
            }
            else {
                sectionDownmix.setVisibility(View.GONE);
            }

            // Treble, bass, loudness, internal volume control and lipsync are bound to a key plus
            // the current source, while volume is bound by key alone.
            inputSettingTreble.setSliderKey(presenter.getTrebleKey(), presenter.getDevice().getCurrentInputSource());
            inputSettingBass.setSliderKey(presenter.getBassKey(), presenter.getDevice().getCurrentInputSource());
            checkLoudness.setKey(presenter.getLoudnessKey(), presenter.getDevice().getCurrentInputSource());
            checkLoudness.setUseIndex(true);

            checkLoudness.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
            inputSettingTreble.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
            inputSettingTreble.setUseIndex(true);
            inputSettingBass.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
            inputSettingBass.setUseIndex(true);



            // The title is set before updateContent so the refreshed slider shows the title for
            // the current volume mode.
            inputVolume.updateTitleBase(volumeTitle());

            inputVolume.setSliderKey(presenter.getVolumeKey());
            inputVolume.updateContent();
            checkInternalVolumeControl.setKey(presenter.getInternalVolumeControlKey(), presenter.getDevice().getCurrentInputSource());
            checkInternalVolumeControl.setUseIndex(true);


            inputVolume.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
            inputVolume.setUseIndex(true);
            checkInternalVolumeControl.setEnabled(presenter.getDevice().getCurrentInputSource() != null);


            inputLipsync.setSliderKey(presenter.getLipsyncKey(), presenter.getDevice().getCurrentInputSource());
            inputLipsync.setEnabled(presenter.getDevice().getCurrentInputSource() != null);
            inputLipsync.setUseIndex(true);
            Extensions.makeConditionallyVisible(sectionLipsync, !presenter.isLipsyncHidden());
            InputSource currentSrc = presenter.getDevice().getCurrentInputSource();
            // The internal volume control shows only with a source that is not HDMI and not SPDIF2
            // paired with HDMI. SPDIF2 paired with HDMI, or HDMI itself, hides it; SPDIF2 with no
            // pair or another pair shows it.
            if (currentSrc == null) { //NOTE: No current input source, hide the internal volume control
                Extensions.makeConditionallyVisible(checkInternalVolumeControl, false);
            } else {
                InputSource.SourceType pairedSrcType = presenter.getDevice().pairedSourceFor(currentSrc);

                Extensions.makeConditionallyVisible(checkInternalVolumeControl,
                        !currentSrc.getType().equals(InputSource.SourceType.HDMI) &&
                                !(currentSrc.getType().equals(InputSource.SourceType.SPDIF2) && (pairedSrcType != null && pairedSrcType.equals(InputSource.SourceType.HDMI))));
            }
        }

    }

    /**
     * A device with no external volume shows the maximum-volume title, and one with external
     * volume shows the initial-volume title.
     */
    private String volumeTitle() {
        return !presenter.isExternalVolume() ? inputVolume.getResources().getString(R.string.parameter_maximum_volume) :
                inputVolume.getResources().getString(R.string.parameter_initial_volume);
    }



    @Override
    public void onStart() {
        super.onStart();
        // The presenter made in onCreateView starts with the fragment, so its data arrives through
        // present().
        this.presenter.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the presenter when the fragment leaves its activity; a later onCreateView builds a
        // new presenter.
        this.presenter.onStop();
    }
}
