/*
 * Binds the ten views of InputFragment to their fields by resource id and clears them again on
 * unbind.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;
import valvadex.ai_google.almando_control.controls.ParameterSliderView;
import valvadex.ai_google.almando_control.controls.SegmentedView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Holds the fragment until unbind; a null target marks the bindings as cleared.
 */
public class InputFragment_ViewBinding implements Unbinder {
  private InputFragment target;

  @UiThread
  public InputFragment_ViewBinding(InputFragment target, View source) {
    this.target = target;

    target.caption = Utils.findRequiredViewAsType(source, R.id.caption, "field 'caption'", LinearLayout.class);
    target.downmixSelectorView = Utils.findRequiredViewAsType(source, R.id.segmentDownmix, "field 'downmixSelectorView'", SegmentedView.class);
    target.sectionDownmix = Utils.findRequiredViewAsType(source, R.id.sectionDownmix, "field 'sectionDownmix'", LinearLayout.class);
    target.inputSettingTreble = Utils.findRequiredViewAsType(source, R.id.inputSettingTreble, "field 'inputSettingTreble'", ParameterSliderView.class);
    target.inputSettingBass = Utils.findRequiredViewAsType(source, R.id.inputSettingBass, "field 'inputSettingBass'", ParameterSliderView.class);
    target.checkLoudness = Utils.findRequiredViewAsType(source, R.id.checkLoudness, "field 'checkLoudness'", OnOffParameterView.class);
    target.inputVolume = Utils.findRequiredViewAsType(source, R.id.inputVolume, "field 'inputVolume'", ParameterSliderView.class);
    target.checkInternalVolumeControl = Utils.findRequiredViewAsType(source, R.id.checkInternalVolumeControl, "field 'checkInternalVolumeControl'", OnOffParameterView.class);
    target.inputLipsync = Utils.findRequiredViewAsType(source, R.id.inputLipsync, "field 'inputLipsync'", ParameterSliderView.class);
    target.sectionLipsync = Utils.findRequiredViewAsType(source, R.id.sectionLipsync, "field 'sectionLipsync'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InputFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.caption = null;
    target.downmixSelectorView = null;
    target.sectionDownmix = null;
    target.inputSettingTreble = null;
    target.inputSettingBass = null;
    target.checkLoudness = null;
    target.inputVolume = null;
    target.checkInternalVolumeControl = null;
    target.inputLipsync = null;
    target.sectionLipsync = null;
  }
}
