/*
 * Application subclass that keeps a static context and, on process start, brings up crash
 * reporting and then the persistence, presentation, connector and controller singletons in that
 * order. On termination it tells the controller to shut down.
 */
package valvadex.ai_google.almando_control;

import android.app.Application;
import android.content.Context;

import valvadex.ai_google.almando_control.services.Persistency;
import valvadex.ai_google.almando_control.services.PresentationService;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class AlmandoApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        Fabric.with(this, new Crashlytics());

        // Persistence is set up before the connector, because the connector's init reads the last
        // device address from it.
        Persistency.getInstance().init(getApplicationContext());
        PresentationService.getInstance().init(getApplicationContext());
        DeviceConnector.getInstance().init(this);
        MainController.getInstance().onAppStart();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MainController.getInstance().onAppShutdown();
    }

    public static Context getAppContext() {
        return appContext;
    }



}
