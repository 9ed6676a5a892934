/*
 * Binds each annotated view field of SpeakerFragment to its view in the inflated layout, and
 * clears the fields again on unbind. The constructor looks up each id in the source view and
 * checks its class, so the layout must contain every id with a matching view type. unbind nulls
 * the same fields and can run only once, because it clears the stored target first and throws if
 * that target is already gone. The two methods must cover the same fields, or views stay
 * referenced after unbinding.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.OnOffParameterView;
import valvadex.ai_google.almando_control.controls.ParameterSliderView;
import valvadex.ai_google.almando_control.controls.SectionHeaderView;
import valvadex.ai_google.almando_control.controls.SegmentedView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SpeakerFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; a null value marks the bindings as already
     * cleared.
     */
    private SpeakerFragment target;

    @UiThread
    public SpeakerFragment_ViewBinding(final SpeakerFragment target, final View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing from the source view or the view
        // has another class, and puts the quoted field name in the message.
        target.caption = Utils.findRequiredViewAsType(source, R.id.caption, "field 'caption'", LinearLayout.class);
        target.speakersSelectorView = Utils.findRequiredViewAsType(source, R.id.segmentSpeakers, "field 'speakersSelectorView'", SegmentedView.class);
        target.speakerName = Utils.findRequiredViewAsType(source, R.id.headerSpeakerName, "field 'speakerName'", SectionHeaderView.class);
        target.sectionSpeakerSettings = Utils.findRequiredViewAsType(source, R.id.sectionSpeakerSettings, "field 'sectionSpeakerSettings'", LinearLayout.class);
        target.speakerDistance = Utils.findRequiredViewAsType(source, R.id.speakerDistance, "field 'speakerDistance'", ParameterSliderView.class);
        target.speakerVolume = Utils.findRequiredViewAsType(source, R.id.speakerVolume, "field 'speakerVolume'", ParameterSliderView.class);
        target.checkLargeSpeaker = Utils.findRequiredViewAsType(source, R.id.checkLargeSpeaker, "field 'checkLargeSpeaker'", OnOffParameterView.class);
        target.checkTestTone = Utils.findRequiredViewAsType(source, R.id.checkTestTone, "field 'checkTestTone'", OnOffParameterView.class);
        target.sectionTestSignal = Utils.findRequiredViewAsType(source, R.id.sectionTestSignal, "field 'sectionTestSignal'", LinearLayout.class);
        target.sectionVolume4 = Utils.findRequiredViewAsType(source, R.id.sectionVolume4, "field 'sectionVolume4'", LinearLayout.class);
        target.sectionSpeakerSelect = Utils.findRequiredViewAsType(source, R.id.sectionSpeakerSelect, "field 'sectionSpeakerSelect'", LinearLayout.class);
        target.sectionSpeakerType = Utils.findRequiredViewAsType(source, R.id.sectionSpeakerType, "field 'sectionSpeakerType'", LinearLayout.class);
        target.linkSpeakerWirelessConnect = Utils.findRequiredViewAsType(source, R.id.linkSpeakerWirelessConnect, "field 'linkSpeakerWirelessConnect'", LinearLayout.class);
        target.speakerTypeWirelessConnect = Utils.findRequiredViewAsType(source, R.id.speakerTypeWirelessConnect, "field 'speakerTypeWirelessConnect'", TextView.class);
        target.speakerVolumeSL = Utils.findRequiredViewAsType(source, R.id.speakerVolumeSL, "field 'speakerVolumeSL'", ParameterSliderView.class);
        target.speakerVolumeSR = Utils.findRequiredViewAsType(source, R.id.speakerVolumeSR, "field 'speakerVolumeSR'", ParameterSliderView.class);
        target.speakerVolumeLFE = Utils.findRequiredViewAsType(source, R.id.speakerVolumeLFE, "field 'speakerVolumeLFE'", ParameterSliderView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SpeakerFragment target = this.target;
        // A second call throws here, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the fragment's references to the views of the layout that was
        // unbound.
        target.caption = null;
        target.speakersSelectorView = null;
        target.speakerName = null;
        target.sectionSpeakerSettings = null;
        target.speakerDistance = null;
        target.speakerVolume = null;
        target.checkLargeSpeaker = null;
        target.checkTestTone = null;
        target.sectionTestSignal = null;
        target.sectionVolume4 = null;
        target.sectionSpeakerSelect = null;
        target.sectionSpeakerType = null;
        target.linkSpeakerWirelessConnect = null;
        target.speakerTypeWirelessConnect = null;
        target.speakerVolumeSL = null;
        target.speakerVolumeSR = null;
        target.speakerVolumeLFE = null;
    }
}
