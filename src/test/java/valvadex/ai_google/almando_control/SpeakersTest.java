/*
 * Tests the Speakers screen: a segmented selector picks the speaker, and the header, badge,
 * distance slider, large-speaker switch and volume slider then read and write that speaker's keys.
 * The test tone follows the selection, switching the old speaker off before sending the new one.
 * TYPE4, or a box with 3 in 0x1000, shows per-channel volumes in place of the selector.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import standin.Box;

/** Job 6: the Speakers screen. */
public class SpeakersTest extends AppTest {

    /**
     * Clicks the segment at index and runs the main looper so the screen loads the chosen speaker.
     */
    private void select(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.segmentSpeakers).findViewById(R.id.segmentedGroup)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void selectorSwitchesTheSpeakerKeysAndTheBadge() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSpeakers);
        assertEquals(activity.getString(R.string.speaker_l), text(activity, R.id.headerSpeakerName));
        // Index 0 shows L with distance 30 and large checked; index 1 below shows C with 25 and
        // not large.
        assertEquals(30, slider(activity, R.id.speakerDistance).getProgress());
        assertTrue(check(activity, R.id.checkLargeSpeaker).isChecked());
        assertFalse(shown(activity.findViewById(R.id.sectionVolume4)));
        assertFalse(shown(activity.findViewById(R.id.linkSpeakerWirelessConnect)));

        select(activity, 1);
        assertEquals(activity.getString(R.string.speaker_c), text(activity, R.id.headerSpeakerName));
        assertEquals("C", text(activity, R.id.badgeSpeaker));
        assertEquals(25, slider(activity, R.id.speakerDistance).getProgress());
        assertFalse(check(activity, R.id.checkLargeSpeaker).isChecked());
        step(slider(activity, R.id.speakerDistance));
        waitFor(() -> box.received().contains("set 0x2034 30"));
        check(activity, R.id.checkLargeSpeaker).performClick();
        waitFor(() -> box.received().contains("set 0x3082 1"));

        // Index 5 relabels the large switch for LFE.
        select(activity, 5);
        assertEquals(activity.getString(R.string.parameter_large_speaker_lfe),
                ((TextView) activity.findViewById(R.id.checkLargeSpeaker).findViewById(R.id.onOffViewParameterName)).getText().toString());
        step(slider(activity, R.id.speakerVolume));
        waitFor(() -> box.received().contains("set 0x2016 20"));
    }

    @Test
    public void testToneFollowsTheSelectedSpeaker() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSpeakers);
        assertFalse(check(activity, R.id.checkTestTone).isChecked());
        // Starting the tone on speaker 0 sends 0; selecting index 2 then sends 9 first and 1 after
        // it.
        check(activity, R.id.checkTestTone).performClick();
        waitFor(() -> box.received().contains("set 0x2100 0"));
        select(activity, 2);
        waitFor(() -> box.received().contains("set 0x2100 1"));
        assertTrue(box.received().indexOf("set 0x2100 9") < box.received().indexOf("set 0x2100 1"));
        assertTrue(check(activity, R.id.checkTestTone).isChecked());
        // Cleared so switching off must send 9 afresh.
        box.clearReceived();
        check(activity, R.id.checkTestTone).performClick();
        waitFor(() -> box.received().contains("set 0x2100 9"));
    }

    @Test
    public void type4ShowsItsVolumesAndTheWirelessRow() throws Exception {
        Box box = box(TYPE4);
        MainActivity activity = startOnTab(R.id.buttonSpeakers);
        assertFalse(shown(activity.findViewById(R.id.sectionSpeakerSettings)));
        assertFalse(shown(activity.findViewById(R.id.sectionSpeakerSelect)));
        assertTrue(shown(activity.findViewById(R.id.sectionVolume4)));
        assertTrue(shown(activity.findViewById(R.id.speakerVolumeLFE)));
        // SR value -20 gives progress -20 / 5 + 20 = 16.
        assertEquals(-20 / 5 + 20, slider(activity, R.id.speakerVolumeSR).getProgress());
        step(slider(activity, R.id.speakerVolumeSL));
        waitFor(() -> box.received().contains("set 0x2013 10"));
        assertTrue(shown(activity.findViewById(R.id.linkSpeakerWirelessConnect)));
        // The wireless row's text arrives later, so the test waits for it.
        waitFor(() -> text(activity, R.id.speakerTypeWirelessConnect)
                .equals(activity.getString(R.string.parameter_speaker_wisa_configuration)));
    }

    @Test
    public void type3ShowsTheVolumeSectionWithoutSurroundSliders() throws Exception {
        Box box = box(TYPE4);
        box.set("0x1000", "3");
        // With 0x1000 at 3 and 0xE0E0 at 0, the volume section shows but not the SL slider or the
        // wireless row.
        box.set("0xE0E0", "0");
        MainActivity activity = startOnTab(R.id.buttonSpeakers);
        assertTrue(shown(activity.findViewById(R.id.sectionVolume4)));
        assertFalse(shown(activity.findViewById(R.id.speakerVolumeSL)));
        assertFalse(shown(activity.findViewById(R.id.linkSpeakerWirelessConnect)));
    }
}
