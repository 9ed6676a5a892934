/*
 * Drives the firmware screen end to end against a simulated box: each test reaches the screen
 * through Settings, waits for the new versions to load, starts the update and confirms it, then
 * reads the commands the box received. Version values set on the box decide which modules run and
 * in what order. The assertions check module order, chunk addresses and lengths, the reset and
 * reconnect between modules, and where an abort, a failed download or a failed send stops the run.
 * runUntil steps the looper clock so the update's own waits pass within a bounded real time.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.Box;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.ui.FirmwareFragment;

/** Job 9: the firmware check and the firmware update. */
public class FirmwareTest extends AppTest {
    /**
     * Local copies of the images the server hands out; tests compare them byte for byte with what
     * the box stored and build the expected fwstore payloads from them.
     */
    private static final String DECODER_FILE = "stubs/firmware/decoder-1.2.7.0.bin";
    private static final String MULTIPLAY_FILE = "stubs/firmware/multiplay-1.2.5.3.bin";

    /**
     * Opens Settings, then the firmware link, and returns only once the new decoder version has
     * replaced the not-available text, so the version lookup is done before a test presses update.
     */
    private MainActivity firmwareScreen(Box box) {
        MainActivity activity = startReady();
        settle(box);
        click(activity, R.id.buttonSettings);
        click(activity, R.id.linkFirmwareUpdate);
        assertTrue(content(activity) instanceof FirmwareFragment);
        waitFor(() -> !text(activity, R.id.decoderVersionNew).equals(activity.getString(R.string.value_not_available)));
        return activity;
    }

    /**
     * Starts the update and accepts its confirmation alert; without the second click nothing is
     * sent.
     */
    private void update(MainActivity activity) {
        activity.findViewById(R.id.executeUpdate).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the link and the main looper, moving the looper's clock on so the update's waits pass. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The 20 s bound is wall-clock time, so a stuck update fails the assertion instead of
        // hanging; each pass moves the looper on 250 ms and sleeps 5 ms of real time so the link
        // can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            advance(250);
            Thread.sleep(5);
        }
    }

    /**
     * Returns the first shown ProgressDialog that is still showing, or null when there is none,
     * which is why callers wait for a non-null result before pressing its button.
     */
    private ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return (ProgressDialog) dialog;
        }
        return null;
    }

    @Test
    public void theScreenShowsSerialAndVersions() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = firmwareScreen(box);
        assertEquals("S/N: A0-1234567", text(activity, R.id.serialNumber));
        assertEquals("V.01.02.06.00", text(activity, R.id.decoderVersionCurrent));
        assertEquals("V.01.02.07.00", text(activity, R.id.decoderVersionNew));
        assertEquals("V.01.02.05.00", text(activity, R.id.multiplayVersionCurrent));
        assertEquals("V.01.02.05.03", text(activity, R.id.multiplayVersionNew));
        assertTrue(shown(activity.findViewById(R.id.sectionMultiplay)));
    }

    @Test
    public void anUpToDateBoxHasNoBadgeAndNeedsNoUpdate() throws Exception {
        Box box = box(TYPE4);
        box.set("0x1800", "16910080");
        MainActivity activity = firmwareScreen(box);
        assertFalse(shown(activity.findViewById(R.id.badgeSettings)));
        assertFalse(shown(activity.findViewById(R.id.sectionMultiplay)));
        update(activity);
        idle();
        assertTrue(alertText().contains(activity.getString(R.string.message_all_up_to_date)));
    }

    @Test
    public void decoderThenMultiplayWithAReconnectBetween() throws Exception {
        Box box = box(TYPE0);
        // With this value on the box the decoder goes first and the multiplay second, as the order
        // assertions below require.
        box.set("0x1800", "16778000");
        MainActivity activity = firmwareScreen(box);
        update(activity);
        runUntil(() -> alertText().contains(activity.getString(R.string.result_message_update_success)));

        assertArrayEquals(Files.readAllBytes(Paths.get(DECODER_FILE)), box.firmware("fw"));
        assertArrayEquals(Files.readAllBytes(Paths.get(MULTIPLAY_FILE)), box.firmware("mp"));
        java.util.List<String> received = box.received();
        // 200 bytes in packages of 32: the last package holds the 8 bytes left
        assertTrue(received.contains("fwstore 0x000000c0 0x08 " + hex(Files.readAllBytes(Paths.get(DECODER_FILE)), 192, 200)));
        int decoderVerify = indexOf(received, "fwverify 0x");
        // lastIndexOf picks the serial request of the reconnect after the reset, not the one from
        // the first connection.
        int reconnect = received.lastIndexOf("getserialnr");
        int multiplayStore = indexOf(received, "mpfwstore 0x00000000 0x20 ");
        assertTrue(received.contains("get 0x1801") && received.contains("get 0x0010"));
        assertTrue(decoderVerify < received.indexOf("reset"));
        assertTrue(received.indexOf("reset") < reconnect && reconnect < multiplayStore);
        assertTrue(multiplayStore < indexOf(received, "mpfwverify 0x"));
        assertTrue(received.contains("mpreset"));
        // The run ends with the plain reset, which comes after the multiplay's mpreset.
        assertEquals("reset", received.get(received.size() - 1));
    }

    /**
     * Index of the first entry starting with prefix, or -1 when none does, so assertions can check
     * both order and absence.
     */
    private static int indexOf(java.util.List<String> list, String prefix) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).startsWith(prefix)) return i;
        return -1;
    }

    @Test
    public void abortStopsBeforeTheNextModule() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = firmwareScreen(box);
        update(activity);
        // Here the multiplay runs first; once its mpreset is seen the test aborts, and advancing
        // 30 s afterwards shows the decoder never starts: no fwstore and no reset.
        waitFor(() -> box.received().contains("mpreset"));
        waitFor(() -> progress() != null);
        progress().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> alertText().contains(activity.getString(R.string.result_title_update_aborted)));
        advance(30000);
        settle(box);
        assertEquals(-1, indexOf(box.received(), "fwstore"));
        assertFalse(box.received().contains("reset"));
    }

    @Test
    public void abortWhileWaitingForTheReconnectStartsNoNextModule() throws Exception {
        Box box = box(TYPE0);
        box.set("0x1800", "16778000");
        MainActivity activity = firmwareScreen(box);
        update(activity);
        // back after the decoder's reset; the next module would start 5 s after the reconnect
        runUntil(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED)
                && events.lastIndexOf(AlmandoDevice.DeviceStateEvent.DEVICE_READY) > events.indexOf(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED));
        // Aborting in this window must cancel the delayed start, so even after 30 s more no
        // mpfwstore reaches the box.
        progress().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(30000);
        settle(box);
        assertEquals(-1, indexOf(box.received(), "mpfwstore"));
    }

    @Test
    public void aMissingFirmwareFileFailsTheDownload() throws Exception {
        // The server lacks the decoder image, so the download fails and no chunk is sent.
        serveWithout("decoder");
        Box box = box(TYPE4);
        MainActivity activity = firmwareScreen(box);
        update(activity);
        runUntil(() -> alertText().contains(activity.getString(R.string.result_message_download_failed)));
        assertEquals(-1, indexOf(box.received(), "fwstore"));
    }

    @Test
    public void aRefusedChunkFailsTheSending() throws Exception {
        Box box = box(TYPE4);
        // With a 64-byte flash profile the chunk at offset 32, covering bytes 32 to 64, is still
        // sent; then sending fails and no fwverify follows.
        box.setProfile("flash.size", "64");
        MainActivity activity = firmwareScreen(box);
        update(activity);
        runUntil(() -> alertText().contains(activity.getString(R.string.result_message_sending_failed)));
        assertTrue(box.received().contains("fwstore 0x00000020 0x20 " + hex(Files.readAllBytes(Paths.get(DECODER_FILE)), 32, 64)));
        assertEquals(-1, indexOf(box.received(), "fwverify"));
    }

    /**
     * Masking turns each byte into an int from 0 to 255, printed as two lowercase digits, e.g. 10
     * as 0a and -1 as ff, in the form the fwstore payload is compared with.
     */
    private static String hex(byte[] data, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) hex.append(String.format("%02x", data[i] & 0xFF));
        return hex.toString();
    }
}
