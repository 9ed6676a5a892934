/*
 * Attaches each view field of a FirmwareFragment to the view with the matching id inside a given
 * root view, and clears those fields again on unbind. The constructor must run once per inflated
 * view, and unbind may be called only once.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FirmwareFragment_ViewBinding implements Unbinder {
  private FirmwareFragment target;

  @UiThread
  public FirmwareFragment_ViewBinding(FirmwareFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view has another type, naming the field from the quoted
    // description.
    target.bottomButton = Utils.findRequiredViewAsType(source, R.id.bottomButton, "field 'bottomButton'", LinearLayout.class);
    target.serialNumber = Utils.findRequiredViewAsType(source, R.id.serialNumber, "field 'serialNumber'", TextView.class);
    target.decoderVersionCurrent = Utils.findRequiredViewAsType(source, R.id.decoderVersionCurrent, "field 'decoderVersionCurrent'", TextView.class);
    target.multiplayVersionCurrent = Utils.findRequiredViewAsType(source, R.id.multiplayVersionCurrent, "field 'multiplayVersionCurrent'", TextView.class);
    target.sectionMultiplay = Utils.findRequiredViewAsType(source, R.id.sectionMultiplay, "field 'sectionMultiplay'", LinearLayout.class);
    target.sectionMultiplayNew = Utils.findRequiredViewAsType(source, R.id.sectionMultiplayNew, "field 'sectionMultiplayNew'", LinearLayout.class);
    target.decoderVersionNew = Utils.findRequiredViewAsType(source, R.id.decoderVersionNew, "field 'decoderVersionNew'", TextView.class);
    target.multiplayVersionNew = Utils.findRequiredViewAsType(source, R.id.multiplayVersionNew, "field 'multiplayVersionNew'", TextView.class);
    target.executeUpdateButton = Utils.findRequiredViewAsType(source, R.id.executeUpdate, "field 'executeUpdateButton'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FirmwareFragment target = this.target;
    // A second unbind fails here because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references stops the fragment from holding views it no longer shows.
    target.bottomButton = null;
    target.serialNumber = null;
    target.decoderVersionCurrent = null;
    target.multiplayVersionCurrent = null;
    target.sectionMultiplay = null;
    target.sectionMultiplayNew = null;
    target.decoderVersionNew = null;
    target.multiplayVersionNew = null;
    target.executeUpdateButton = null;
  }
}
