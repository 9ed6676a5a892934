/*
 * Assigns each view field of ExpertModeActivity from the view with the matching id in a view
 * hierarchy, and clears those fields again in unbind. Every lookup is required, so a missing id or
 * a view of another type fails at bind time, with the field name in the message.
 */
package valvadex.ai_google.almando_control.expert;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ExpertModeActivity_ViewBinding implements Unbinder {
  private ExpertModeActivity target;

  @UiThread
  public ExpertModeActivity_ViewBinding(ExpertModeActivity target) {
    // With no source view given, views are looked up from the activity window's decor view, so
    // setContentView must have run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ExpertModeActivity_ViewBinding(ExpertModeActivity target, View source) {
    this.target = target;

    target.statusLabel = Utils.findRequiredViewAsType(source, R.id.statusLabel, "field 'statusLabel'", TextView.class);
    target.statusDeviceId = Utils.findRequiredViewAsType(source, R.id.statusDeviceId, "field 'statusDeviceId'", TextView.class);
    target.featureWISA = Utils.findRequiredViewAsType(source, R.id.featureWISA, "field 'featureWISA'", LinearLayout.class);
    target.featureNameWISA = Utils.findRequiredViewAsType(source, R.id.featureNameWISA, "field 'featureNameWISA'", TextView.class);
    target.switchWISA = Utils.findRequiredViewAsType(source, R.id.switchWISA, "field 'switchWISA'", Switch.class);
    target.featureTOSLINK = Utils.findRequiredViewAsType(source, R.id.featureTOSLINK, "field 'featureTOSLINK'", LinearLayout.class);
    target.featureNameTOSLINK = Utils.findRequiredViewAsType(source, R.id.featureNameTOSLINK, "field 'featureNameTOSLINK'", TextView.class);
    target.switchTOSLINK = Utils.findRequiredViewAsType(source, R.id.switchTOSLINK, "field 'switchTOSLINK'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExpertModeActivity target = this.target;
    // Target is cleared on the first call, so a second unbind throws IllegalStateException instead
    // of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusLabel = null;
    target.statusDeviceId = null;
    target.featureWISA = null;
    target.featureNameWISA = null;
    target.switchWISA = null;
    target.featureTOSLINK = null;
    target.featureNameTOSLINK = null;
    target.switchTOSLINK = null;
  }
}
