/*
 * Covers the Settings screen per box type: which sections and switches show and how they are
 * labelled, the commands each switch sends, input switches kept per serial number, and the links
 * that open a browser. Restart sends reset and reconnects after ten seconds of looper time. Reset
 * to defaults downloads a file and sends its commands with waits between them; a stopped server or
 * a missing file ends in the download-failed alert, and nothing is sent.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Box;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.services.Persistency;

/** Job 8: the Settings screen. */
public class SettingsTest extends AppTest {

    /**
     * Reads the parameter-name label inside an on/off row.
     */
    private static String name(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.onOffViewParameterName)).getText().toString();
    }

    @Test
    public void type0SectionsSwitchesAndVersion() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        assertTrue(shown(activity.findViewById(R.id.sectionLoeweSettings)));
        assertTrue(shown(activity.findViewById(R.id.sectionPairedInputs)));
        assertFalse(shown(activity.findViewById(R.id.sectionGNDSwitch)));
        assertFalse(shown(activity.findViewById(R.id.checkSurroundVoltage)));
        assertEquals("DIN (B&O Powerlink)", name(activity, R.id.checkDINVoltage));
        assertEquals(List.of("DIN (B&O Powerlink)", "SPDIF 2", "SPDIF 1", "RCA"), List.of(name(activity, R.id.checkInput1),
                name(activity, R.id.checkInput2), name(activity, R.id.checkInput3), name(activity, R.id.checkInput4)));
        // Version name and code as the screen shows them.
        assertEquals("2.1 (42)", text(activity, R.id.labelAppVersion));

        check(activity, R.id.checkDINVoltage).performClick();
        waitFor(() -> box.received().contains("set 0x1073 1"));
        // Turning on paired inputs sends 0x2061 1 for source 1, and also set 0x2052 1 and 0x2061 1
        // for source 3, all checked below.
        check(activity, R.id.checkPairedInputs).performClick();
        waitFor(() -> box.received().contains("set 0x2061 1 1"));
        assertTrue(box.received().containsAll(List.of("set 0x2052 1", "set 0x2061 1 3")));
    }

    @Test
    public void anInputSwitchIsStoredPerSerialAndHidesTheSource() throws Exception {
        box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        assertTrue(check(activity, R.id.checkInput4).isChecked());
        check(activity, R.id.checkInput4).performClick();
        // The default true is returned when nothing is stored, so false proves the switch was
        // written under the serial plus input 5.
        assertFalse(Persistency.getInstance().retrieveBoolean("userswitch-A0-1234567-5", true));
        click(activity, R.id.buttonControl);
        // Hiding input 4 leaves 9 rows in the Control list.
        assertEquals(5 + 4, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.controlList))
                .getAdapter().getItemCount());
    }

    @Test
    public void groundSwitchesChangeTheirOwnBitOf0x2200() throws Exception {
        Box box = box(TYPE4);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        assertTrue(shown(activity.findViewById(R.id.sectionGNDSwitch)));
        assertTrue(shown(activity.findViewById(R.id.checkSurroundVoltage)));
        assertFalse(shown(activity.findViewById(R.id.sectionLoeweSettings)));
        assertEquals("SPDIF (Stereo)", name(activity, R.id.checkGNDOne));
        // GND one starts checked and two not; the writes below go to 3 and then 2, so switch two
        // adds the bit worth 2 and switch one then clears the bit worth 1.
        assertTrue(check(activity, R.id.checkGNDOne).isChecked());
        assertFalse(check(activity, R.id.checkGNDTwo).isChecked());
        check(activity, R.id.checkGNDTwo).performClick();
        waitFor(() -> box.received().contains("set 0x2200 3"));
        check(activity, R.id.checkGNDOne).performClick();
        waitFor(() -> box.received().contains("set 0x2200 2"));
    }

    @Test
    public void siteAndManualOpenTheBrowser() throws Exception {
        box(TYPE4);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        activity.findViewById(R.id.linkSite).performClick();
        // getNextStartedActivity returns the started intents in order, one per call.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.vendor.example", site.getDataString());
        activity.findViewById(R.id.linkManual).performClick();
        assertEquals(activity.getString(R.string.url_manual_type4), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The restart's progress, not the "Connecting" one of the reconnect that follows it. */
    private static boolean restartProgressShown() {
        // Texts are gathered only from showing progress dialogs, so a closed restart dialog no
        // longer matches.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            StringBuilder text = new StringBuilder();
            if (d instanceof ProgressDialog && d.isShowing()) collectTexts(d.getWindow().getDecorView(), text);
            return text.toString().contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_resetting));
        });
    }

    @Test
    public void restartResetsTheBoxAndReconnectsAfterTenSeconds() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        settle(box);
        activity.findViewById(R.id.linkRestartDevice).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(restartProgressShown());
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED));
        assertTrue(box.received().contains("reset"));
        // Cleared so the READY below comes from the reconnect, not from the first connection.
        events.clear();
        // After 9 s the box is still disconnected; the last 1 s closes the progress and the
        // reconnect reports READY.
        advance(9000);
        assertFalse(device().isConnected());
        advance(1000);
        assertFalse(restartProgressShown());
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_READY));
    }

    private void confirmResetToDefaults(MainActivity activity) {
        activity.findViewById(R.id.linkResetToFactory).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetToDefaultsSendsTheFileWithItsDelays() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        settle(box);
        // Cleared so the final exact list holds only the defaults commands.
        box.clearReceived();
        confirmResetToDefaults(activity);
        waitFor(() -> box.received().contains("set 0x2042 0 1"));
        // 1400 ms is not yet enough for the second command but 1500 is; the later waits are 1500,
        // 300 and 300 ms.
        advance(1400);
        settle(box);
        assertFalse(box.received().contains("set 0x2041 0 1"));
        advance(100);
        waitFor(() -> box.received().contains("set 0x2041 0 1"));
        advance(1500);
        waitFor(() -> box.received().contains("set 0x2042 0 3"));
        advance(300);
        waitFor(() -> box.received().contains("set 0x2041 0 3"));
        advance(300);
        waitFor(() -> box.received().contains("set 0x2010 -300"));
        assertEquals(List.of("set 0x2042 0 1", "set 0x2041 0 1", "set 0x2042 0 3", "set 0x2041 0 3", "set 0x2010 -300"),
                box.received());
    }

    @Test
    public void aFailedDefaultsDownloadShowsItsAlert() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        settle(box);
        // Stopping the server makes the defaults download fail.
        server.stop();
        confirmResetToDefaults(activity);
        waitFor(() -> alertText().contains(activity.getString(R.string.alert_message_defaults_download_failed)));
    }

    @Test
    public void aMissingDefaultsFileShowsTheFailedAlert() throws Exception {
        serveWithout("defaults");
        Box box = box(TYPE0);
        MainActivity activity = startOnTab(R.id.buttonSettings);
        settle(box);
        box.clearReceived();
        confirmResetToDefaults(activity);
        waitFor(() -> alertText().contains(activity.getString(R.string.alert_message_defaults_download_failed)));
        // Nothing reaches the box when the file is missing.
        assertTrue(box.received().isEmpty());
    }
}
