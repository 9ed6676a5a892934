/*
 * Host stand-in: does what Android does for the app before AlmandoApplication.onCreate and no
 * more. Each start is a fresh process (no singleton of an earlier start survives) and the
 * install-time permissions of the manifest are granted.
 */
package standin;

import android.Manifest;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

import valvadex.ai_google.almando_control.AlmandoApplication;
import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.DownloadManager;
import valvadex.ai_google.almando_control.MainController;
import valvadex.ai_google.almando_control.services.Persistency;
import valvadex.ai_google.almando_control.services.PresentationService;

public class HostApplication extends AlmandoApplication {

    @Override
    public void onCreate() {
        clearStatic(MainController.class, "self");
        clearStatic(DeviceConnector.class, "deviceConnector");
        clearStatic(DownloadManager.class, "manager");
        clearStatic(Persistency.class, "persistency");
        clearStatic(PresentationService.class, "service");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET);
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
