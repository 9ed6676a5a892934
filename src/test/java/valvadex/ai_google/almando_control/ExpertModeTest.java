/*
 * Tests the expert mode activity against a connected box. It checks the status labels the activity
 * shows while connecting, connected, disconnected and failed, and which feature switch it offers
 * for the box's type. It also checks how a switch writes 0xE0E0 and falls back when the box does
 * not answer.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Box;
import valvadex.ai_google.almando_control.expert.ExpertModeActivity;

/** Job 10: the expert mode activity. */
public class ExpertModeTest extends AppTest {

    private ExpertModeActivity expert() {
        // setup runs the full lifecycle up to visible; the first and last tests build the activity
        // step by step instead, so they can read the screen in between.
        return Robolectric.buildActivity(ExpertModeActivity.class).setup().get();
    }

    private static String label(ExpertModeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(ExpertModeActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void wisaSwitchWritesTheFlagRegisterOfAType4Box() throws Exception {
        Box box = box(TYPE4);
        // Only created and started, so the status can be read before the later lifecycle steps.
        ActivityController<ExpertModeActivity> controller = Robolectric.buildActivity(ExpertModeActivity.class).create().start();
        ExpertModeActivity activity = controller.get();
        assertEquals("Connecting ...", label(activity, R.id.statusLabel));
        controller.postCreate(null).resume().visible();
        waitFor(() -> visible(activity, R.id.featureWISA));
        assertEquals("Connected", label(activity, R.id.statusLabel));
        assertEquals("001122334466", label(activity, R.id.statusDeviceId));
        assertFalse(visible(activity, R.id.featureTOSLINK));
        Switch wisa = activity.findViewById(R.id.switchWISA);
        assertTrue(wisa.isChecked());

        // Each tap flips the switch and writes 0 or 128, and the device data must then hold that
        // value.
        wisa.performClick();
        waitFor(() -> device().getDeviceData().getNumberValue("0xE0E0") == 0);
        assertTrue(box.received().contains("set 0x0xE0E0 0 bl2cKe5%aL!w"));
        assertFalse(wisa.isChecked());
        wisa.performClick();
        waitFor(() -> device().getDeviceData().getNumberValue("0xE0E0") == 128);
        assertTrue(box.received().contains("set 0x0xE0E0 128 bl2cKe5%aL!w"));
        assertTrue(wisa.isChecked());

        int observers = device().countObservers();
        controller.pause().stop();
        // Stopping the activity must remove exactly one observer from the device.
        assertEquals(observers - 1, device().countObservers());
    }

    @Test
    public void toslinkOnType3AndNoneOnType0() throws Exception {
        Box box = box(TYPE0);
        // 0x1000 is set to 3 before the activity starts; the screen must then offer TOSLINK and
        // not WISA.
        box.set("0x1000", "3");
        ExpertModeActivity activity = expert();
        waitFor(() -> visible(activity, R.id.featureTOSLINK));
        assertFalse(visible(activity, R.id.featureWISA));
        Switch toslink = activity.findViewById(R.id.switchTOSLINK);
        assertFalse(toslink.isChecked());
        toslink.performClick();
        waitFor(() -> box.received().contains("set 0x0xE0E0 1 bl2cKe5%aL!w"));
        // The switch must end checked, and the device data must hold 1 once the box has answered.
        waitFor(() -> toslink.isChecked() && device().getDeviceData().getNumberValue("0xE0E0") == 1);
    }

    @Test
    public void withoutAReplyTheSwitchGoesBack() throws Exception {
        Box box = box(TYPE4);
        ExpertModeActivity activity = expert();
        waitFor(() -> visible(activity, R.id.featureWISA));
        // settle lets the connection traffic die down before hang, so only the switch's write goes
        // unanswered.
        settle(box);
        box.hang();
        Switch wisa = activity.findViewById(R.id.switchWISA);
        wisa.performClick();
        // The switch flips at once; with no reply it must come back on by itself, and 0xE0E0 stays
        // 128.
        assertFalse(wisa.isChecked());
        waitFor(wisa::isChecked);
        assertEquals(128, (int) device().getDeviceData().getNumberValue("0xE0E0"));
    }

    @Test
    public void disconnectionAndFailureShowTheirStatus() throws Exception {
        Box box = box(TYPE0);
        // observers added earlier hear of an event after the activity: this one reads what it shows then
        final ExpertModeActivity[] shown = new ExpertModeActivity[1];
        final List<String> labels = new ArrayList<>();
        device().addObserver((o, event) -> labels.add(event + ": " + (shown[0] == null ? "" : label(shown[0], R.id.statusLabel))));
        ActivityController<ExpertModeActivity> controller = Robolectric.buildActivity(ExpertModeActivity.class).create();
        ExpertModeActivity activity = controller.get();
        shown[0] = activity;
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> labels.contains("DEVICE_READY: Connected"));
        settle(box);
        box.drop();
        waitFor(() -> labels.contains("DEVICE_DISCONNECTED: Disconnected"));
        // Once the link is disconnected, the WISA feature is hidden.
        assertFalse(visible(activity, R.id.featureWISA));
        box.hang();
        // A reconnect to the hung box must end in DEVICE_FAILED and the Failed to connect label.
        MainController.getInstance().reconnect(true);
        waitFor(() -> labels.contains("DEVICE_FAILED: Failed to connect"));
    }
}
