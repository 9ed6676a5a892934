/*
 * Checks that the Inputs screen reads the values of the source held in 0x2000 and writes changes
 * back with that source's number as the last argument, for sliders, switches and the downmix
 * segments. Tests set the box state, open the tab, compare what is shown, then wait for the exact
 * set commands. Without 0x2000 set, the screen shows lipsync and the maximum volume instead of the
 * internal volume switch; with source 0 the controls are disabled or hidden.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import standin.Box;

/** Job 5: the Inputs screen shows and writes the active source's values. */
public class InputsTest extends AppTest {

    /**
     * The child at index of the segmented group inside the view id; index 0 is the first segment.
     */
    private static RadioButton segment(MainActivity activity, int id, int index) {
        return (RadioButton) ((ViewGroup) activity.findViewById(id).findViewById(R.id.segmentedGroup)).getChildAt(index);
    }

    @Test
    public void controlsShowAndWriteTheActiveSource() throws Exception {
        Box box = box(TYPE0);
        box.set("0x2000", "2");
        MainActivity activity = startOnTab(R.id.buttonInputs);

        SeekBar treble = slider(activity, R.id.inputSettingTreble);
        // Treble 10 maps to progress 10 / 5 + 20 = 22 and shows as +1.0 dB.
        assertEquals(10 / 5 + 20, treble.getProgress());
        assertEquals("Treble: +1.0 dB", ((TextView) activity.findViewById(R.id.inputSettingTreble)
                .findViewById(R.id.valueTitle)).getText().toString());
        step(treble);
        // The trailing 2 is the source set in 0x2000 above.
        waitFor(() -> box.received().contains("set 0x2042 20 2"));
        step(slider(activity, R.id.inputSettingBass));
        waitFor(() -> box.received().contains("set 0x2041 0 2"));

        assertTrue(check(activity, R.id.checkLoudness).isChecked());
        activity.findViewById(R.id.checkLoudness).findViewById(R.id.onOffFrame).performClick();
        waitFor(() -> box.received().contains("set 0x2040 0 2"));

        // 0x2061 is 0 for SPDIF 1: the internal volume control shows checked, the volume is the initial one
        assertTrue(check(activity, R.id.checkInternalVolumeControl).isChecked());
        assertTrue(((TextView) activity.findViewById(R.id.inputVolume).findViewById(R.id.valueTitle)).getText()
                .toString().startsWith(activity.getString(R.string.parameter_initial_volume)));
        // Clicking the checked switch clears it, which is written as 1 to 0x2061 for source 2.
        check(activity, R.id.checkInternalVolumeControl).performClick();
        waitFor(() -> box.received().contains("set 0x2061 1 2"));

        assertFalse(shown(activity.findViewById(R.id.sectionLipsync)));
        // Segment 1 is checked at the start; choosing segment 2 writes 41 to 0x3000.
        assertTrue(segment(activity, R.id.segmentDownmix, 1).isChecked());
        segment(activity, R.id.segmentDownmix, 2).performClick();
        waitFor(() -> box.received().contains("set 0x3000 41 2"));
    }

    @Test
    public void aDisabledSwitchIgnoresATapOnItsFrame() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonInputs);
        settle(box);
        // Clearing after the screen has settled leaves only what the tap on the disabled frame
        // would send.
        box.clearReceived();
        activity.findViewById(R.id.checkLoudness).setEnabled(false);
        activity.findViewById(R.id.checkLoudness).findViewById(R.id.onOffFrame).performClick();
        settle(box);
        assertFalse(check(activity, R.id.checkLoudness).isChecked());
        assertTrue(box.received().isEmpty());
    }

    @Test
    public void hdmiShowsLipsyncAndHidesTheInternalVolumeControl() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonInputs);
        assertTrue(shown(activity.findViewById(R.id.sectionLipsync)));
        assertFalse(shown(activity.findViewById(R.id.checkInternalVolumeControl)));
        assertTrue(((TextView) activity.findViewById(R.id.inputVolume).findViewById(R.id.valueTitle)).getText()
                .toString().startsWith(activity.getString(R.string.parameter_maximum_volume)));
        step(slider(activity, R.id.inputLipsync));
        // Without 0x2000 set, the trailing argument is 3.
        waitFor(() -> box.received().contains("set 0x2020 85 3"));
    }

    @Test
    public void leavingTheScreenWritesTheVolumeFor0x2070() throws Exception {
        Box box = box(TYPE0);
        box.set("0x2000", "2");
        MainActivity activity = startOnTab(R.id.buttonInputs);
        SeekBar volume = slider(activity, R.id.inputVolume);
        // Progress is the volume plus 800, so -200 shows as 600.
        assertEquals((-200 + 800), volume.getProgress());
        step(volume);
        waitFor(() -> box.received().contains("set 0x2010 -160"));
        // Switching to the Control tab triggers the 0x2070 write of the last volume, -160, for
        // source 2.
        activity.findViewById(R.id.buttonControl).performClick();
        waitFor(() -> box.received().contains("set 0x2070 -160 2"));
    }

    @Test
    public void withoutAnActiveSourceTheControlsAreDisabled() throws Exception {
        Box box = box(TYPE4);
        // Source 0 means no active source.
        box.set("0x2000", "0");
        MainActivity activity = startOnTab(R.id.buttonInputs);
        assertFalse(slider(activity, R.id.inputSettingTreble).isEnabled());
        assertFalse(check(activity, R.id.checkLoudness).isEnabled());
        assertFalse(shown(activity.findViewById(R.id.sectionDownmix)));
        assertFalse(shown(activity.findViewById(R.id.checkInternalVolumeControl)));
    }
}
