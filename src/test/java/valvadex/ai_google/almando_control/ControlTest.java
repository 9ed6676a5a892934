/*
 * Tests the bottom menu, the Control list and the badges against a connected box. Rows of the
 * RecyclerView are read through row, which scrolls and lays the list out so that a bound holder
 * exists. Source rows are checked by name and by their background color from the presentation
 * palette. The cells after the sources are checked by what they show and by the commands the box
 * receives when they are used. The last test counts device observers to check that screens
 * register and unregister in pairs.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Box;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.Persistency;
import valvadex.ai_google.almando_control.services.PresentationService;
import valvadex.ai_google.almando_control.ui.ControlFragment;
import valvadex.ai_google.almando_control.ui.InputFragment;
import valvadex.ai_google.almando_control.ui.SettingsFragment;
import valvadex.ai_google.almando_control.ui.SpeakerFragment;

/** Jobs 3, 4 and 12: the bottom menu, the Control screen and reports the box sends by itself. */
public class ControlTest extends AppTest {

    private RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.controlList);
    }

    private View row(MainActivity activity, int position) {
        RecyclerView list = list(activity);
        // The scroll and the explicit 480 by 800 measure and layout let the list bind the holder
        // at this position; for a position with no bound holder, findViewHolderForAdapterPosition
        // returns null and reading itemView would throw.
        list.scrollToPosition(position);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> sourceRows(MainActivity activity, int count) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.input_source_name)).getText().toString());
        }
        return names;
    }

    private int background(View row) {
        // The source name's background must be a ColorDrawable, otherwise the cast throws; its
        // color is then compared with palette colors.
        return ((ColorDrawable) row.findViewById(R.id.input_source_name).getBackground()).getColor();
    }

    private int color(int id) {
        return PresentationService.getInstance().getPaletteColor(id);
    }

    @Test
    public void bottomMenuSwapsScreensAndHighlightsTheTab() throws Exception {
        box(TYPE0);
        MainActivity activity = startReady();
        assertTrue(content(activity) instanceof ControlFragment);

        // Each pair is a tab's button and its label; Control comes last, so the loop ends on the
        // screen the app started with.
        int[][] tabs = {{R.id.buttonInputs, R.id.textInputs}, {R.id.buttonSpeakers, R.id.textSpeakers},
                {R.id.buttonSettings, R.id.textSettings}, {R.id.buttonControl, R.id.textControl}};
        Class<?>[] screens = {InputFragment.class, SpeakerFragment.class, SettingsFragment.class, ControlFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i][0]).performClick();
            idle();
            assertTrue(screens[i].isInstance(content(activity)));
            for (int[] tab : tabs) {
                int textColor = ((TextView) activity.findViewById(tab[1])).getCurrentTextColor();
                // Comparing the int arrays by identity marks the tab just clicked: only its label
                // has sourceColor8, and every other label has inactiveSourceColor.
                assertEquals(tab == tabs[i], textColor == color(R.color.sourceColor8));
                assertEquals(tab != tabs[i], textColor == color(R.color.inactiveSourceColor));
            }
        }
    }

    @Test
    public void badgesShowSourceSpeakerAndFirmware() throws Exception {
        Box box = box(TYPE0);
        // Both values are set before startReady, so the handshake reads them.
        box.set("0x2052", "1");
        box.set("0x2000", "1");
        MainActivity activity = startReady();
        assertEquals("HDMI", text(activity, R.id.badgeInput));
        // The settings badge appears later than DEVICE_READY, so the test waits for it rather than
        // reading it at once.
        waitFor(() -> shown(activity.findViewById(R.id.badgeSettings)));
        assertEquals("FW!", text(activity, R.id.badgeSettings));

        click(activity, R.id.buttonSpeakers);
        assertEquals("L", text(activity, R.id.badgeSpeaker));
        assertTrue(shown(activity.findViewById(R.id.badgeSpeaker)));
        click(activity, R.id.buttonControl);
        assertFalse(shown(activity.findViewById(R.id.badgeSpeaker)));
    }

    @Test
    public void type0SourcesAreOrderedPairedAndFiltered() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        assertEquals(List.of("HDMI ARC", "SPDIF 2", "SPDIF 1", "BLUETOOTH AUDIO", "DIN (B&O Powerlink)", "RCA"),
                sourceRows(activity, 6));
        // On a new process, two box values change and the user switch for source 5 of serial
        // A0-1234567 is stored off before start, so both the handshake and the list see these
        // changes.
        restartProcess();
        box.set("0x1073", "1");
        box.set("0x2052", "1");
        box.activate();
        idle();
        Persistency.getInstance().storeBoolean("userswitch-A0-1234567-5", false);
        activity = startReady();
        // Now DIN leads, one row is named HDMI & SPDIF 2, and neither HDMI ARC nor RCA is listed;
        // four sources plus four cells make 8 rows.
        assertEquals(List.of("DIN (B&O Powerlink)", "HDMI & SPDIF 2", "SPDIF 1", "BLUETOOTH AUDIO"), sourceRows(activity, 4));
        assertEquals(4 + 4, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void type4SourcesFollowTheirOwnOrder() throws Exception {
        box(TYPE4);
        MainActivity activity = startReady();
        assertEquals(List.of("BLUETOOTH AUDIO", "SPDIF (Stereo)", "SURROUND INPUT", "DIN (B&O Powerlink)"), sourceRows(activity, 4));
        // Type4 gets only one cell after its four sources, and the volume test reads that cell at
        // position 4 as the slider.
        assertEquals(4 + 1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingASourceSwitchesTheBoxAndTheTint() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        assertEquals(color(R.color.sourceColor8), background(row(activity, 0)));

        // Row 3 is BLUETOOTH AUDIO. Tapping it must send set 0x2000 6 and then recolor that row,
        // the first row, the input badge and the status bar with sourceColor1.
        row(activity, 3).performClick();
        waitFor(() -> box.received().contains("set 0x2000 6"));
        assertEquals(InputSource.SourceType.BT, device().getCurrentInputSource().getType());
        assertEquals(color(R.color.sourceColor1), background(row(activity, 3)));
        assertEquals(color(R.color.inactiveSourceColor), background(row(activity, 0)));
        assertEquals("BT", text(activity, R.id.badgeInput));
        assertEquals(color(R.color.sourceColor1), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void statusRowAndEqualizerFollowAndWriteTheBox() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        // Position 6 is the first cell after type0's six sources, the status row.
        View status = row(activity, 6);
        assertEquals("Status: Dolby PL II", ((TextView) status.findViewById(R.id.statusLabel)).getText().toString());
        assertEquals("Signal: DOLBY DIGITAL", ((TextView) status.findViewById(R.id.signalLabel)).getText().toString());

        View equalizer = row(activity, 7);
        // HDMI (index 3) has 0x2050 = 1 and 0x3154 = 3: the fourth button
        assertTrue(((RadioButton) equalizer.findViewById(R.id.equalizerButton4)).isChecked());
        equalizer.findViewById(R.id.equalizerButton3).performClick();
        waitFor(() -> box.received().contains("set 0x2050 1 3"));
        assertTrue(box.received().contains("set 0x3154 1 3"));
        equalizer.findViewById(R.id.equalizerButton1).performClick();
        waitFor(() -> box.received().contains("set 0x2050 0 3"));
        // The first button writes 0 to 0x2050 for index 3, which the box then holds.
        assertEquals("0", box.sourceValue("0x2050", 3));
    }

    @Test
    public void volumeSliderMovesFromAndToTheBox() throws Exception {
        Box box = box(TYPE4);
        MainActivity activity = startReady();
        SeekBar slider = row(activity, 4).findViewById(R.id.slider);
        // (-250 + 800) / 10 = 55 is the expected progress for the box's starting volume; one right
        // step must then make the app write -210.
        assertEquals((-250 + 800) / 10, slider.getProgress());
        step(slider);
        waitFor(() -> box.received().contains("set 0x2010 -210"));
        assertEquals("-210", box.value("0x2010"));
    }

    @Test
    public void balanceSliderOnlyForType0HdmiOrSpdif2() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        // Type0 with HDMI ARC active has four cells, so the balance slider is the last row, at 6 +
        // 3 = 9.
        assertEquals(6 + 4, list(activity).getAdapter().getItemCount());
        SeekBar balance = row(activity, 9).findViewById(R.id.slider);
        // -2 * 10 + 100 = 80 is the expected progress for the starting balance; one right step
        // must write -1.
        assertEquals(-2 * 10 + 100, balance.getProgress());
        step(balance);
        waitFor(() -> box.received().contains("set 0x2080 -1"));

        row(activity, 3).performClick();
        idle();
        // After the switch to BLUETOOTH AUDIO the balance cell is gone, so the count drops to 9.
        assertEquals(6 + 3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aReportFromTheBoxUpdatesSourceBadgeAndList() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        waitFor(() -> MainController.getInstance().isFwAvailable());
        box.set("0x2000", "2");
        // After 0x2000 is changed on the box, report has the box send that value by itself. The
        // app must then switch to SPDIF1 and move the tint to row 2.
        box.report("0x2000");
        waitFor(() -> device().getCurrentInputSource().getType() == InputSource.SourceType.SPDIF1);
        assertEquals("SPDIF1", text(activity, R.id.badgeInput));
        assertEquals(color(R.color.sourceColor5), background(row(activity, 2)));
        assertNotEquals(color(R.color.sourceColor5), background(row(activity, 0)));
    }

    @Test
    public void screensLeftOrBackFromTheStackLeaveNoObserverBehind() throws Exception {
        box(TYPE4);
        MainActivity activity = startReady();
        // These counts are taken once the Control screen is up; every later return to Control must
        // give back the same numbers.
        int observers = device().countObservers();
        int wisaObservers = device().getWISAController().countObservers();
        click(activity, R.id.buttonSettings);
        click(activity, R.id.buttonControl);
        assertEquals(observers, device().countObservers());

        for (int tab : new int[]{R.id.buttonInputs, R.id.buttonSpeakers}) {
            click(activity, tab);
            int onTab = device().countObservers();
            // The firmware screen goes onto the back stack over the tab; pressing back must leave
            // as many observers as the tab had on its own.
            activity.openFirmwareView();
            idle();
            activity.onBackPressed();
            idle();
            assertEquals(onTab, device().countObservers());
        }
        click(activity, R.id.buttonControl);
        assertEquals(observers, device().countObservers());
        assertEquals(wisaObservers, device().getWISAController().countObservers());
    }
}
