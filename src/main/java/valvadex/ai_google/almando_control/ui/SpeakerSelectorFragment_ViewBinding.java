/*
 * Binds the speakerTypeList view of a SpeakerSelectorFragment's layout to its recyclerView field,
 * failing at once if that view is missing or of another type, and clears the field again on
 * unbind.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import valvadex.ai_google.almando_control.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SpeakerSelectorFragment_ViewBinding implements Unbinder {
  private SpeakerSelectorFragment target;

  @UiThread
  public SpeakerSelectorFragment_ViewBinding(SpeakerSelectorFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.speakerTypeList, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeakerSelectorFragment target = this.target;
    // A second unbind throws, because the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
