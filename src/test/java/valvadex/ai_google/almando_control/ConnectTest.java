/*
 * Tests how the app finds and connects to a box and what it shows when it cannot. It covers the
 * handshake commands and the stored last address, and reconnecting to the last box. It covers demo
 * mode when Bluetooth is missing or off or finds nothing, and the device selector for two boxes.
 * It also covers the failures when the link drops, the protocol is too old or the box stops
 * answering. Tests that need a box build it before start, so it is paired and active when the app
 * searches.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

import standin.Box;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.services.Persistency;
import valvadex.ai_google.almando_control.ui.FirmwareFragment;

/** Jobs 1 and 2: start and connect, and every way a connection can end. */
public class ConnectTest extends AppTest {

    /**
     * Reads the address the app stored for the last connected box, or an empty string if none has
     * been stored.
     */
    private String lastAddress() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Persistency.PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString("LAST_DEVICE_ADDRESS", "");
    }

    @Test
    public void handshakeReachesReadyAndShowsTheBox() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();

        // The handshake's first six commands, in this order: the serial number request, then four
        // reads, ending with the blocks 0x4000 and 0x4001 that the later failure tests hang on.
        assertEquals(Arrays.asList("getserialnr", "get 0x1800", "get 0x1000", "get 0xE0E0", "get 0x4000", "get 0x4001"),
                box.received().subList(0, 6));
        assertEquals("A0-1234567", device().getSerialNumber());
        assertEquals(Configuration.DeviceType.TYPE0, device().getDeviceType());
        assertEquals(valvadex.ai_google.almando_control.device.InputSource.SourceType.HDMI, device().getCurrentInputSource().getType());
        assertEquals("HDMI", text(activity, R.id.badgeInput));
        // The control badge stays hidden while connected; the later tests show it with Demo or " !
        // ".
        assertFalse(shown(activity.findViewById(R.id.badgeControl)));
        assertEquals(box.address, lastAddress());
    }

    @Test
    public void secondStartConnectsToTheLastBoxFirst() throws Exception {
        Box first = box(TYPE0);
        startReady();
        // The restart drops the connection and the old observer. A second box of another type is
        // then paired and active beside the first, so only the stored address can make the app
        // pick the first one.
        restartProcess();
        new Box(TYPE4).pair().activate();
        first.activate();
        idle();

        MainActivity activity = startReady();
        assertEquals(first.address, device().getDeviceIdentifier());
        // No selector dialog appears: with the last box among the active ones, the app connects to
        // it directly.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SelectDeviceFragment") == null);
    }

    @Test
    public void withoutBluetoothTheAppRunsInDemoMode() {
        // Set before start, so the app's first Bluetooth check already sees no support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = start();
        assertTrue(alertText().contains(activity.getString(R.string.alert_title_bt_not_supported)));
        assertEquals("Demo", text(activity, R.id.badgeControl));
    }

    @Test
    public void bluetoothOffShowsItsAlertAndDemo() {
        bluetoothOn(false);
        MainActivity activity = start();
        assertTrue(alertText().contains(activity.getString(R.string.alert_title_bt_not_active)));
        assertEquals("Demo", text(activity, R.id.badgeControl));
        assertTrue(MainController.getInstance().isDemoMode());
    }

    @Test
    public void noActiveBoxShowsNoConnectionAndDemo() {
        bluetoothOn(true);
        MainActivity activity = start();
        // The no-connection alert comes only after the search finds no box, so the test waits for
        // it instead of reading it right after start.
        waitFor(() -> alertText().contains(activity.getString(R.string.alert_title_no_connection)));
        assertEquals("Demo", text(activity, R.id.badgeControl));
    }

    private ListView deviceSelector(MainActivity activity) {
        // The selector is added only after the search has found the boxes, so the test waits for
        // it to appear before reading its dialog's list.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SelectDeviceFragment") != null);
        DialogFragment selector = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectDeviceFragment");
        return selector.getDialog().findViewById(R.id.deviceList);
    }

    @Test
    public void twoActiveBoxesLetTheUserPickOne() throws Exception {
        Box zero = box(TYPE0);
        Box four = new Box(TYPE4).pair().activate();
        idle();
        MainActivity activity = start();

        ListView list = deviceSelector(activity);
        assertEquals(2, list.getAdapter().getCount());
        // The selector's row order is not fixed, so the box's row is found by name; with two rows
        // the other one is 1 - position.
        int position = list.getAdapter().getItem(0).equals(zero.name) ? 0 : 1;
        assertEquals(zero.name, list.getAdapter().getItem(position));
        assertTrue(list.getAdapter().getItem(1 - position).equals(four.name));

        // Picking the row connects to that box; DEVICE_READY and the device identifier confirm
        // that the chosen box was connected and not the other one.
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_READY));
        assertEquals(zero.address, device().getDeviceIdentifier());
    }

    @Test
    public void cancellingTheDeviceSelectorGivesDemoMode() throws Exception {
        box(TYPE0);
        new Box(TYPE4).pair().activate();
        idle();
        MainActivity activity = start();
        ListView list = deviceSelector(activity);
        ((android.view.View) list.getParent()).findViewById(R.id.buttonCancel).performClick();
        idle();
        assertEquals("Demo", text(activity, R.id.badgeControl));
        assertFalse(device().isConnected());
        // After a recreate the new activity must still show the Demo badge, so demo mode outlives
        // the activity.
        controller.recreate();
        assertTrue(shown(controller.get().findViewById(R.id.badgeControl)));
        assertEquals("Demo", text(controller.get(), R.id.badgeControl));
    }

    @Test
    public void aNamelessActiveDeviceLeavesTheBoxSelectable() throws Exception {
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        // An ACL connected broadcast for a device with no name, sent before the box exists; the
        // selector must still list only the box.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        Box box = box(TYPE0);
        ListView list = deviceSelector(start());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(box.name, list.getAdapter().getItem(0));
    }

    @Test
    public void aDroppedLinkShowsConnectionLost() throws Exception {
        Box box = box(TYPE0);
        MainActivity activity = startReady();
        box.drop();
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED));
        assertTrue(alertText().contains(activity.getString(R.string.alert_title_connection_lost)));
        assertEquals(" ! ", text(activity, R.id.badgeControl));
        assertTrue(MainController.getInstance().isConnectionLost());
    }

    @Test
    public void anOldProtocolBoxIsSentToTheFirmwareScreen() throws Exception {
        Box box = box(TYPE0);
        // With the box's block.0x4000 entry emptied, the handshake still reaches DEVICE_READY, but
        // the device reports no advanced protocol.
        box.setProfile("block.0x4000", "");
        MainActivity activity = startReady();
        assertFalse(device().isAdvancedProtocolSupported());
        assertTrue(alertText().contains(activity.getString(R.string.result_title_old_protocol)));
        // The alert's positive button leads to the firmware screen, which is shown with the bottom
        // menu hidden.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(content(activity) instanceof FirmwareFragment);
        assertFalse(shown(activity.findViewById(R.id.bottomNavigation)));
    }

    @Test
    public void noSerialNumberReplyFailsTheDevice() throws Exception {
        Box box = box(TYPE0);
        // The box is hung before start, so it hears the serial number request and nothing after
        // it.
        box.hang();
        start();
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_FAILED));
        assertFalse(device().isConnected());
        assertEquals(Arrays.asList("getserialnr"), box.received());
    }

    /** The box answers nothing from the given handshake command on: the device fails, never ready. */
    private void handshakeFailsWhenTheBoxHangsOn(String command) throws Exception {
        box(TYPE0).setProfile("hang.on", command);
        start();
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_FAILED));
        assertFalse(device().isConnected());
        // DEVICE_FAILED alone is not enough: DEVICE_READY must never have been sent along the way.
        assertFalse(events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_READY));
    }

    @Test
    public void noReplyToTheFirstBlockFailsTheDevice() throws Exception {
        handshakeFailsWhenTheBoxHangsOn("get 0x4000");
    }

    @Test
    public void noReplyToTheSecondBlockFailsTheDevice() throws Exception {
        handshakeFailsWhenTheBoxHangsOn("get 0x4001");
    }
}
