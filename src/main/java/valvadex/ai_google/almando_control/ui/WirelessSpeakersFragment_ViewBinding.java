/*
 * Connects a WirelessSpeakersFragment to the views of its inflated layout and later detaches them
 * again. The constructor looks up each view by id under source, casts it to the declared type and
 * stores it in the matching fragment field. The six channel buttons and their labels are grouped
 * into two lists of three per row. unbind then clears every one of those fields and the held
 * fragment, so it must run after the constructor and only once.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.ElementConnector;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Implements Butterknife's Unbinder so the owner can release all bound views through a single
 * unbind call.
 */
public class WirelessSpeakersFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled here; it is null once unbind has run, which is how a second
   * unbind is detected.
   */
  private WirelessSpeakersFragment target;

  /**
   * Must run on the UI thread; source is the root view under which every id below is looked up.
   */
  @UiThread
  public WirelessSpeakersFragment_ViewBinding(WirelessSpeakersFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is absent under source or the view
    // has another type, so the layout must contain all of these ids.
    target.topConnector = Utils.findRequiredViewAsType(source, R.id.topConnector, "field 'topConnector'", ElementConnector.class);
    target.bottomConnector = Utils.findRequiredViewAsType(source, R.id.bottomConnector, "field 'bottomConnector'", ElementConnector.class);
    target.buttonScan = Utils.findRequiredViewAsType(source, R.id.buttonScan, "field 'buttonScan'", LinearLayout.class);
    target.buttonDone = Utils.findRequiredViewAsType(source, R.id.buttonDone, "field 'buttonDone'", LinearLayout.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.buttonBack, "field 'buttonBack'", LinearLayout.class);
    target.buttonDisconnect = Utils.findRequiredViewAsType(source, R.id.buttonDisconnect, "field 'buttonDisconnect'", LinearLayout.class);
    target.speakersField = Utils.findRequiredViewAsType(source, R.id.speakersField, "field 'speakersField'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.progressField = Utils.findRequiredViewAsType(source, R.id.progressField, "field 'progressField'", LinearLayout.class);
    target.messageField = Utils.findRequiredViewAsType(source, R.id.messageField, "field 'messageField'", LinearLayout.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.messageText, "field 'messageText'", TextView.class);
    target.imageView3 = Utils.findRequiredViewAsType(source, R.id.imageView3, "field 'imageView3'", ImageView.class);
    target.imageView4 = Utils.findRequiredViewAsType(source, R.id.imageView4, "field 'imageView4'", ImageView.class);
    target.imageView5 = Utils.findRequiredViewAsType(source, R.id.imageView5, "field 'imageView5'", ImageView.class);
    target.imageView6 = Utils.findRequiredViewAsType(source, R.id.imageView6, "field 'imageView6'", ImageView.class);
    target.imageView7 = Utils.findRequiredViewAsType(source, R.id.imageView7, "field 'imageView7'", ImageView.class);
    target.imageView8 = Utils.findRequiredViewAsType(source, R.id.imageView8, "field 'imageView8'", ImageView.class);
    target.progressSave = Utils.findRequiredViewAsType(source, R.id.progressSave, "field 'progressSave'", ProgressBar.class);
    target.progressDisconnect = Utils.findRequiredViewAsType(source, R.id.progressDisconnect, "field 'progressDisconnect'", ProgressBar.class);
    // Lists keep layout order, so positions 0 to 2 are buttonOne, buttonTwo and buttonThree; the
    // second row list covers buttonFour to buttonSix the same way.
    target.buttonViewsRowOne = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonOne, "field 'buttonViewsRowOne'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonTwo, "field 'buttonViewsRowOne'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonThree, "field 'buttonViewsRowOne'", FrameLayout.class));
    target.buttonViewsRowTwo = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonFour, "field 'buttonViewsRowTwo'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonFive, "field 'buttonViewsRowTwo'", FrameLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonSix, "field 'buttonViewsRowTwo'", FrameLayout.class));
    // Label lists line up with the button lists by position, so buttonTextsRowOne.get(1) labels
    // the frame at buttonViewsRowOne.get(1).
    target.buttonTextsRowOne = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonTextOne, "field 'buttonTextsRowOne'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonTextTwo, "field 'buttonTextsRowOne'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonTextThree, "field 'buttonTextsRowOne'", TextView.class));
    target.buttonTextsRowTwo = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonTextFour, "field 'buttonTextsRowTwo'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonTextFive, "field 'buttonTextsRowTwo'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonTextSix, "field 'buttonTextsRowTwo'", TextView.class));
  }

  /**
   * The CallSuper annotation requires any overriding subclass to call this method as well.
   */
  @Override
  @CallSuper
  public void unbind() {
    WirelessSpeakersFragment target = this.target;
    // A second call finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The held reference is dropped before the fields are cleared, which go through the local copy
    // taken above.
    this.target = null;

    // Nulling each field releases the fragment's view references, so code touching them after
    // unbind meets null.
    target.topConnector = null;
    target.bottomConnector = null;
    target.buttonScan = null;
    target.buttonDone = null;
    target.buttonBack = null;
    target.buttonDisconnect = null;
    target.speakersField = null;
    target.progressBar = null;
    target.progressField = null;
    target.messageField = null;
    target.messageText = null;
    target.imageView3 = null;
    target.imageView4 = null;
    target.imageView5 = null;
    target.imageView6 = null;
    target.imageView7 = null;
    target.imageView8 = null;
    target.progressSave = null;
    target.progressDisconnect = null;
    target.buttonViewsRowOne = null;
    target.buttonViewsRowTwo = null;
    target.buttonTextsRowOne = null;
    target.buttonTextsRowTwo = null;
  }
}
