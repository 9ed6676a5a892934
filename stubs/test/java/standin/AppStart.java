/*
 * The start: runs the app the way Android starts it, with Robolectric as Android and the stand-ins
 * as the box and the vendor's server. It does the host's part only: the box from the profile
 * (-Dprofile=...) is paired and switched on, then AlmandoApplication (through HostApplication) and
 * MainActivity, or ExpertModeActivity with -Dactivity=expert, are started. The main looper runs
 * until the box is READY or 20 s pass; then the screen is written to target/start-<activity>.png,
 * and what the screen shows and the commands the box received are printed.
 *
 *   mvn -B test -Dtest=AppStart -Dprofile=stubs/profiles/type4.properties [-Dactivity=expert]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.MainActivity;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.expert.ExpertModeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        FirmwareServer server = new FirmwareServer("stubs/firmware").start();
        Box box = new Box(System.getProperty("profile", "stubs/profiles/type0.properties")).pair().activate().listen();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Object> events = new ArrayList<>();
        DeviceConnector.getInstance().getCurrentDevice().addObserver((o, event) -> events.add(event));
        String which = System.getProperty("activity", "main");
        Activity activity = "expert".equals(which)
                ? Robolectric.buildActivity(ExpertModeActivity.class).setup().get()
                : Robolectric.buildActivity(MainActivity.class).setup().get();

        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !events.contains(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // let the firmware check and the screens follow the box until it has been quiet for two seconds
        int heard = -1;
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 2000
                && System.currentTimeMillis() < end + 10000; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (box.received().size() != heard) {
                heard = box.received().size();
                quietSince = System.currentTimeMillis();
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/start-" + which + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== Device events: " + events);
        System.out.println("== Screen (" + png + "):");
        printTexts(root);
        System.out.println("== Commands the box received:");
        for (String command : box.received()) System.out.println("  " + command);
        System.out.println("== Firmware server requests: " + server.requested());

        DeviceConnector.getInstance().shutdown();
        box.shutdown();
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
