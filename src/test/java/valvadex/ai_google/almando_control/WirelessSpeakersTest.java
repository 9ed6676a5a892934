/*
 * Drives the wireless speaker screen end to end against the simulated Box, checking both what the
 * screen shows and the exact WISA commands the box received. Each test opens the screen through
 * wirelessScreen, then scans, assigns, saves, removes or makes the box fail. Box profile settings
 * shape the box's replies: wisa.count sets how many speakers are saved, wisa.found sets how many a
 * scan finds, and clearing 0xE0E0 makes every wisa command answer ERROR. Slot icons are checked
 * through their drawable resource ids: the _so drawables mark assigned slots and the _s drawables
 * mark free ones.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import org.junit.Test;

import standin.Box;
import valvadex.ai_google.almando_control.ui.SpeakerFragment;
import valvadex.ai_google.almando_control.ui.WirelessSpeakersFragment;

/** Job 7: wireless (WISA) speakers. */
public class WirelessSpeakersTest extends AppTest {

    /**
     * Waits for the controller's configuration before clicking, so the screen opens with the saved
     * slots already loaded; the wireless screen is expected to hide the bottom navigation.
     */
    private MainActivity wirelessScreen(Box box) {
        MainActivity activity = startReady();
        waitFor(() -> device().getWISAController().isConfigurationAvailable());
        click(activity, R.id.buttonSpeakers);
        click(activity, R.id.linkSpeakerWirelessConnect);
        assertTrue(content(activity) instanceof WirelessSpeakersFragment);
        assertFalse(shown(activity.findViewById(R.id.bottomNavigation)));
        return activity;
    }

    /**
     * Robolectric records which resource a drawable was inflated from, so this returns an
     * R.drawable id that can be compared directly.
     */
    private static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savedSpeakersOpenInModifyModeOnTheirSlots() throws Exception {
        Box box = box(TYPE4);
        MainActivity activity = wirelessScreen(box);
        assertTrue(box.received().contains("wisagetslot 1"));
        // The expected name keeps its leading space exactly as the controller stores it.
        assertEquals(" Surround Right", device().getWISAController().getName(1));
        // speaker 0 on slot 1 (front left), speaker 1 on slot 6 (surround right)
        assertEquals(R.drawable.fl_so, icon(activity, R.id.imageView3));
        assertEquals(R.drawable.sr_so, icon(activity, R.id.imageView8));
        assertEquals(R.drawable.c_s, icon(activity, R.id.imageView4));
        // Button labels are one-based, so speaker 0 is labelled "1" and speaker 1 is labelled "2".
        assertEquals("1", text(activity, R.id.buttonTextOne));
        assertEquals("2", text(activity, R.id.buttonTextFour));
        assertTrue(shown(activity.findViewById(R.id.buttonDisconnect)));
        assertFalse(shown(activity.findViewById(R.id.buttonDone)));
    }

    @Test
    public void scanAssignAndSave() throws Exception {
        Box box = box(TYPE4);
        // With no saved speakers the screen starts in scan mode and shows the before-scan text.
        box.setProfile("wisa.count", "0");
        MainActivity activity = wirelessScreen(box);
        assertEquals(activity.getString(R.string.wisa_text_before_scan), text(activity, R.id.messageText));

        click(activity, R.id.buttonScan);
        waitFor(() -> shown(activity.findViewById(R.id.buttonThree)));
        assertTrue(box.received().contains("wisadiscover 1"));

        // buttonTwo selects speaker index 1, which plays its tone; tapping imageView4 then assigns
        // it to slot 3, so after saving, getConnectedChannel(3) returns 1.
        click(activity, R.id.buttonTwo);
        waitFor(() -> box.received().contains("wisatone 1 19 100"));
        click(activity, R.id.imageView4);
        waitFor(() -> box.received().contains("wisaassignslot 1 3"));
        settle(box);
        assertEquals(R.drawable.c_so, icon(activity, R.id.imageView4));
        assertTrue(shown(activity.findViewById(R.id.buttonDone)));
        assertFalse(shown(activity.findViewById(R.id.buttonBack)));

        // Clearing first lets get(0) prove that the save is the first command sent after Done,
        // before the slots are read back.
        box.clearReceived();
        click(activity, R.id.buttonDone);
        waitFor(() -> content(activity) instanceof SpeakerFragment);
        assertEquals("wisasaveconfig", box.received().get(0));
        assertTrue(box.received().contains("wisagetslot 2"));
        assertEquals(Integer.valueOf(1), device().getWISAController().getConnectedChannel(3));
    }

    @Test
    public void aFailedSaveShowsItsAlert() throws Exception {
        Box box = box(TYPE4);
        box.setProfile("wisa.count", "0");
        MainActivity activity = wirelessScreen(box);
        click(activity, R.id.buttonScan);
        waitFor(() -> shown(activity.findViewById(R.id.buttonOne)));
        click(activity, R.id.buttonOne);
        click(activity, R.id.imageView3);
        waitFor(() -> box.received().contains("wisaassignslot 0 1"));
        settle(box);
        // Clearing 0xE0E0 drops the box's WISA bit, so wisasaveconfig answers ERROR and the screen
        // must stay open.
        box.set("0xE0E0", "0");
        click(activity, R.id.buttonDone);
        waitFor(() -> alertText().contains(activity.getString(R.string.wisa_alert_text_save_failed)));
        assertTrue(content(activity) instanceof WirelessSpeakersFragment);
    }

    @Test
    public void aRefusedAssignmentIsTakenBack() throws Exception {
        Box box = box(TYPE4);
        box.setProfile("wisa.count", "0");
        MainActivity activity = wirelessScreen(box);
        click(activity, R.id.buttonScan);
        waitFor(() -> shown(activity.findViewById(R.id.buttonThree)));
        // Lowering wisa.found to 2 after the scan makes the box refuse index 2, since 2 >= 2, so
        // its assignment fails and the slot icon reverts to fr_s.
        box.setProfile("wisa.found", "2");
        click(activity, R.id.buttonThree);
        click(activity, R.id.imageView5);
        waitFor(() -> box.received().contains("wisaassignslot 2 2"));
        waitFor(() -> icon(activity, R.id.imageView5) == R.drawable.fr_s);
        assertFalse(shown(activity.findViewById(R.id.buttonDone)));
    }

    @Test
    public void scanWithoutResultOrFailingShowsItsMessage() throws Exception {
        Box box = box(TYPE4);
        box.setProfile("wisa.count", "0");
        // With wisa.found at 0 the discover reply is "OK 0", which shows the nothing-found text;
        // the second scan, after 0xE0E0 is cleared, gets ERROR and shows the failed text.
        box.setProfile("wisa.found", "0");
        MainActivity activity = wirelessScreen(box);
        click(activity, R.id.buttonScan);
        waitFor(() -> text(activity, R.id.messageText).equals(activity.getString(R.string.wisa_text_scan_nothing_found)));
        box.set("0xE0E0", "0");
        click(activity, R.id.buttonScan);
        waitFor(() -> text(activity, R.id.messageText).equals(activity.getString(R.string.wisa_text_scan_failed)));
    }

    @Test
    public void disconnectAsksTwiceAndRescanAsksFirst() throws Exception {
        Box box = box(TYPE4);
        MainActivity activity = wirelessScreen(box);
        // buttonFour selects speaker 1 on slot 6, so the first alert names surround right, and the
        // removal is confirmed by a second alert.
        click(activity, R.id.buttonFour);
        click(activity, R.id.buttonDisconnect);
        assertTrue(alertText().contains(activity.getString(R.string.speaker_sr)));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> box.received().contains("wisaremove 1"));
        waitFor(() -> alertText().contains(activity.getString(R.string.wisa_alert_disconnect_confirmation_message2)));
        assertEquals(R.drawable.sr_s, icon(activity, R.id.imageView8));
        assertNull(device().getWISAController().getConnectedChannel(6));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(activity, R.id.buttonScan);
        assertTrue(alertText().contains(activity.getString(R.string.wisa_alert_rescan_confirmation_message)));
        // Since speakers are already saved, a rescan asks for confirmation first, and no discover
        // is sent until the positive button is clicked.
        assertFalse(box.received().contains("wisadiscover 1"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> box.received().contains("wisadiscover 1"));
    }
}
