/*
 * Connects the views of an inflated settings layout to the package-visible fields of a
 * SettingsFragment and later releases them. The constructor looks up each id in the given root
 * with Utils.findRequiredViewAsType, which throws when an id is missing or has another type, and
 * groups the input toggles, their separators and the two GND toggles into lists in the order their
 * ids are given. unbind() sets every field back to null so the fragment no longer references the
 * views.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Holds the fragment only between construction and unbind; a null target marks the bindings as
 * cleared.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    // The quoted field description is used in the error message if the lookup fails.
    target.sectionBOSettings = Utils.findRequiredViewAsType(source, R.id.sectionBOSettings, "field 'sectionBOSettings'", LinearLayout.class);
    target.sectionLoeweSettings = Utils.findRequiredViewAsType(source, R.id.sectionLoeweSettings, "field 'sectionLoeweSettings'", LinearLayout.class);
    target.checkDINVoltage = Utils.findRequiredViewAsType(source, R.id.checkDINVoltage, "field 'checkDINVoltage'", OnOffParameterView.class);
    target.sectionGNDSwitch = Utils.findRequiredViewAsType(source, R.id.sectionGNDSwitch, "field 'sectionGNDSwitch'", LinearLayout.class);
    target.checkSurroundVoltage = Utils.findRequiredViewAsType(source, R.id.checkSurroundVoltage, "field 'checkSurroundVoltage'", OnOffParameterView.class);
    target.sectionPairedInputs = Utils.findRequiredViewAsType(source, R.id.sectionPairedInputs, "field 'sectionPairedInputs'", LinearLayout.class);
    target.linkFirmwareUpdate = Utils.findRequiredViewAsType(source, R.id.linkFirmwareUpdate, "field 'linkFirmwareUpdate'", LinearLayout.class);
    target.linkResetToFactory = Utils.findRequiredViewAsType(source, R.id.linkResetToFactory, "field 'linkResetToFactory'", LinearLayout.class);
    target.linkSite = Utils.findRequiredViewAsType(source, R.id.linkSite, "field 'linkSite'", LinearLayout.class);
    target.linkManual = Utils.findRequiredViewAsType(source, R.id.linkManual, "field 'linkManual'", LinearLayout.class);
    target.linkRestartDevice = Utils.findRequiredViewAsType(source, R.id.linkRestartDevice, "field 'linkRestartDevice'", LinearLayout.class);
    target.labelAppVersion = Utils.findRequiredViewAsType(source, R.id.labelAppVersion, "field 'labelAppVersion'", TextView.class);
    target.checkPairedInputs = Utils.findRequiredViewAsType(source, R.id.checkPairedInputs, "field 'checkPairedInputs'", OnOffParameterView.class);
    target.checkSurroundVoltageSeparator = Utils.findRequiredViewAsType(source, R.id.checkSurroundVoltageSeparator, "field 'checkSurroundVoltageSeparator'", LinearLayout.class);
    // List order follows the id order, so index 0 is checkInput1; present() relies on this to
    // place sources and separators side by side.
    target.checkInputViews = Utils.listOf(
      Utils.findRequiredViewAsType(source, R.id.checkInput1, "field 'checkInputViews'", OnOffParameterView.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput2, "field 'checkInputViews'", OnOffParameterView.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput3, "field 'checkInputViews'", OnOffParameterView.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput4, "field 'checkInputViews'", OnOffParameterView.class));
    target.checkInputViewsSeparators = Utils.listOf(
      Utils.findRequiredViewAsType(source, R.id.checkInput1Separator, "field 'checkInputViewsSeparators'", LinearLayout.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput2Separator, "field 'checkInputViewsSeparators'", LinearLayout.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput3Separator, "field 'checkInputViewsSeparators'", LinearLayout.class),
      Utils.findRequiredViewAsType(source, R.id.checkInput4Separator, "field 'checkInputViewsSeparators'", LinearLayout.class));
    target.checkGNDViews = Utils.listOf(
      Utils.findRequiredViewAsType(source, R.id.checkGNDOne, "field 'checkGNDViews'", OnOffParameterView.class),
      Utils.findRequiredViewAsType(source, R.id.checkGNDTwo, "field 'checkGNDViews'", OnOffParameterView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so any later unbind call fails at the null check.
    this.target = null;

    target.sectionBOSettings = null;
    target.sectionLoeweSettings = null;
    target.checkDINVoltage = null;
    target.sectionGNDSwitch = null;
    target.checkSurroundVoltage = null;
    target.sectionPairedInputs = null;
    target.linkFirmwareUpdate = null;
    target.linkResetToFactory = null;
    target.linkSite = null;
    target.linkManual = null;
    target.linkRestartDevice = null;
    target.labelAppVersion = null;
    target.checkPairedInputs = null;
    target.checkSurroundVoltageSeparator = null;
    target.checkInputViews = null;
    target.checkInputViewsSeparators = null;
    target.checkGNDViews = null;
  }
}
