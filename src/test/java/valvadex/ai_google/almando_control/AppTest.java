package valvadex.ai_google.almando_control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Box;
import standin.FirmwareServer;
import standin.HostApplication;
import valvadex.ai_google.almando_control.device.AlmandoDevice;

/**
 * Starts the app as Android does (HostApplication does the host's part before AlmandoApplication)
 * with the box stand-in at the far end of the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static final String TYPE0 = "stubs/profiles/type0.properties";
    protected static final String TYPE4 = "stubs/profiles/type4.properties";

    protected final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    protected final List<Box> boxes = new ArrayList<>();
    protected ActivityController<MainActivity> controller;

    protected FirmwareServer server;

    @Before
    public void startHost() throws IOException {
        server = new FirmwareServer("stubs/firmware").start();
        device().addObserver((o, event) -> events.add(event));
    }

    @After
    public void closeLink() {
        DeviceConnector.getInstance().shutdown();
        for (Box box : boxes) box.shutdown();
        Box.forgetPairings();
        server.stop();
    }

    /** A new process of the app (as after the user closed it): the application starts again. */
    protected void restartProcess() {
        if (controller != null) controller.pause().stop().destroy();
        DeviceConnector.getInstance().shutdown();
        RuntimeEnvironment.getApplication().onCreate();
        events.clear();
        device().addObserver((o, event) -> events.add(event));
    }

    /** The firmware server serves a copy of stubs/firmware without the files whose names start so. */
    protected void serveWithout(String prefix) throws IOException {
        Path folder = Files.createTempDirectory("firmware");
        for (File file : new File("stubs/firmware").listFiles()) {
            if (!file.getName().startsWith(prefix)) Files.copy(file.toPath(), folder.resolve(file.getName()));
        }
        server.stop();
        server = new FirmwareServer(folder.toString()).start();
    }

    /** The newest alert on screen (an AppCompat alert dialog). */
    protected AlertDialog alert() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    protected String alertText() {
        AlertDialog alert = alert();
        if (alert == null) return "";
        StringBuilder text = new StringBuilder();
        collectTexts(alert.getWindow().getDecorView(), text);
        return text.toString();
    }

    protected static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    protected String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected AlmandoDevice device() {
        return DeviceConnector.getInstance().getCurrentDevice();
    }

    /** A paired box that is switched on near the phone and answers on the serial link. */
    protected Box box(String profile) throws IOException {
        Box box = new Box(profile).pair().activate().listen();
        boxes.add(box);
        idle();
        return box;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app against the box and waits for the handshake to reach DEVICE_READY. */
    protected MainActivity startReady() {
        MainActivity activity = start();
        waitFor(() -> events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_READY));
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; other threads (link, box, timers) run meanwhile. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }

    /** Runs the main looper until the box has heard nothing new for half a second. */
    protected void settle(Box box) {
        int heard = -1;
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 500; ) {
            idle();
            if (box.received().size() != heard) {
                heard = box.received().size();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Advances the main looper's clock (postDelayed work) instead of waiting. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void bluetoothOn(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    protected Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Starts the app against the box and opens a tab of the bottom menu. */
    protected MainActivity startOnTab(int tabButton) {
        MainActivity activity = startReady();
        click(activity, tabButton);
        return activity;
    }

    /** Taps a view and lets the main looper run what the tap posted. */
    protected void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static SeekBar slider(MainActivity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.slider);
    }

    /** One step to the right, as the user moves a slider (the slider's listener hears fromUser). */
    protected static void step(SeekBar slider) {
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    protected static CheckBox check(MainActivity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.onOffCheckBox);
    }

    protected boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
