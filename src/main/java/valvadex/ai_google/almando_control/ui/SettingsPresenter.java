/*
 * Drives the settings screen: it observes the current device and asks the view to redraw when the
 * device reports ready or changed. It lists the input sources the screen offers for each device
 * type, and runs reset, reconnect and factory reset. A factory reset fetches update info,
 * downloads a plain-text list of defaults with OkHttp, then walks the lines one at a time. Each
 * "set " line is written raw to the device and the next line follows after a delay on the main
 * thread, while "delay " lines change that delay. The view shows progress from the start and hides
 * it at the end, or shows a failure alert.
 */
package valvadex.ai_google.almando_control.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.DownloadManager;
import valvadex.ai_google.almando_control.MainController;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class SettingsPresenter implements Observer {
    private static final String TAG = "SettingsPresenter";

    /**
     * Receives every redraw and reset-progress call; set once in the constructor.
     */
    private SettingsView view;
    /**
     * Built once with a body-level logging interceptor, so each request and response, headers and
     * body, goes to the log; only downloadDefaults uses it.
     */
    private OkHttpClient client;

    public SettingsPresenter(@NonNull final SettingsView view) {
        this.view = view;
        // The observer is attached to the device that is current at construction time, and again
        // to the current one on each start; onStop removes it.
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
        // Added as a network interceptor, so it logs what actually goes over the wire rather than
        // the application-level call.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.networkInterceptors().add(logging);

        client = builder.build();
    }

    public void onStart() {
        getDevice().addObserver(this);
        view.present();
    }

    public void onStop() {
        getDevice().deleteObserver(this);
    }

    /**
     * Looked up anew on every call, so once the connector switches device, every method here acts
     * on the new one.
     */
    @NonNull
    public AlmandoDevice getDevice() {
        return DeviceConnector.getInstance().getCurrentDevice();
    }

    /**
     * The source indices depend on the device type. TYPE0 gives four, in the order 4, 1, 2, 5.
     * TYPE3 gives 1 and 2, plus 3 when the flag register is above zero. Any other type gives 2 and
     * 3. The list keeps that order.
     */
    @NonNull
    public ArrayList<InputSource> getSwitchableSources() {
        ArrayList<InputSource> result = new ArrayList<>();
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE0) {
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 4));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 1));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 2));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 5));

        } else if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE3) {
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 1));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 2));
            // A zero or negative register leaves index 3 out: a value of 0 gives two sources, a
            // value of 1 gives three.
            if (getDevice().getDeviceData().getNumberValue(Configuration.KEY_FLAG_REGISTER).intValue() > 0) {
                result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 3));
            }
        } else {
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 2));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 3));
        }
        return result;
    }

    /**
     * TYPE3 devices get indices 1 and 2; every other type gets 3 and 4.
     */
    @NonNull
    public ArrayList<InputSource> getGNDSources() {
        ArrayList<InputSource> result = new ArrayList<>();
        if (getDevice().getDeviceType() == Configuration.DeviceType.TYPE3) {
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 1));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 2));
        } else {
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 3));
            result.add(Configuration.getInputSourceByIndex(getDevice().getDeviceType(), 4));
        }
        return result;
    }

    /**
     * Only notifications from an AlmandoDevice are handled, and their argument is cast to
     * DeviceStateEvent, so the device must notify with such an event. Both ready and changed
     * redraw the view; other states do nothing.
     */
    @Override
    public void update(final Observable observable, final Object o) {
        if (observable instanceof AlmandoDevice) {
            final AlmandoDevice.DeviceStateEvent state = (AlmandoDevice.DeviceStateEvent) o;

            if (state.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                view.present();
            } else if (state.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                view.present();
            }
        }
    }

    /**
     * Sends the reset command and disconnects whether the device answers or the command fails, so
     * a failed reset still ends the connection.
     */
    public void resetDevice() {
        getDevice().readRaw(Configuration.COMMAND_RESET, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull final String result) {
                finalizeReset();
            }

            @Override
            public void onFailure() {
                finalizeReset();
            }
        });
    }

    private void finalizeReset() {
        getDevice().disconnect();
    }

    public void reconnect() {
        MainController.getInstance().reconnect(false);
    }

    /**
     * Progress is shown first. A null update info or a missing reset link hides it and shows the
     * failure alert; otherwise the link is downloaded.
     */
    public void executeFactoryReset() {
        view.showResetToDefaultsProgress();
        DownloadManager.getInstance().requestUpdateInfo(getDevice().getDeviceType(), new DownloadManager.UpdateInfoReceiver() {
            @Override
            public void onReceived(@Nullable final DownloadManager.UpdateInfo updateInfo) {
                if ((updateInfo != null) && (updateInfo.resetLink != null)) {
                    String downloadLink = updateInfo.resetLink;
                    downloadDefaults(downloadLink);
                } else {
                    view.hideResetToDefaultsProgress();
                    view.showResetToDefaultsFailedAlert();
                }
            }
        });
    }

    /**
     * The call is enqueued, so OkHttp runs onResponse and onFailure on its own background threads,
     * and the view methods they call run there too.
     */
    private void downloadDefaults(@NonNull final String downloadLink) {
        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .url(downloadLink)
                .build();
        AppLog.d(TAG, "downloadDefaults", "Request: " + request.toString());
        client.newCall(request).enqueue(new Callback() {
            public void onResponse(final Call call, final Response response) throws IOException {
                // An error status fails like no answer. Only lines that start with "set " ever
                // reach the device.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                String body = response.body().string();
                AppLog.d(TAG, "downloadDefaults", "Received: " + body);

                // Carriage returns are stripped before splitting on newlines, so a CRLF file gives
                // the same lines as an LF file.
                String[] lines = body.replace("\r", "").split("\\n");
                Queue<String> defaults = new LinkedList<>(Arrays.asList(lines));
                // Writes start 1500 ms apart until a delay line changes the gap.
                processNextDefault(defaults, 1500);
            }

            public void onFailure(final Call call, final IOException e) {
                view.hideResetToDefaultsProgress();
                view.showResetToDefaultsFailedAlert();
            }
        });
    }

    /**
     * Takes one line from the head of the queue per call; the same queue is carried through every
     * scheduled step. For example, the lines "set a", "delay 500", "set b" write a and wait 1500
     * ms, then take the delay line, write b at once and wait 500 ms, and finally find the queue
     * empty and hide the progress.
     */
    private void processNextDefault(final Queue<String> defaults, final Integer delayInMs) {
        String nextLine = defaults.poll();
        AppLog.d(TAG, "processNextDefault", "Processing: " + nextLine + " (delay: " + delayInMs + ")");
        if (nextLine != null) {
            if (nextLine.startsWith("set ")) {
                getDevice().writeRaw(nextLine);
                // Next item is scheduled on the main thread after the delay.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            public void run() {
                                processNextDefault(defaults, delayInMs);
                            }
                        }, delayInMs);
            } else {
                // Other lines are skipped; a "delay" line sets the delay
                // used for the following steps.
                Integer localDelayInMs = delayInMs;
                if (nextLine.startsWith("delay ")) {
                    String[] delayParts = nextLine.split(" ");
                    if (delayParts.length > 1) {
                        // The second word becomes the delay, parsed with 1500 passed as the second
                        // argument. A bare "delay" with no second word keeps the current delay.
                        localDelayInMs = Extensions.parseInt(delayParts[1], 1500);
                    }
                }
                // Process next item
                processNextDefault(defaults, localDelayInMs);
            }
        } else {
            // No more entry? -> done
            view.hideResetToDefaultsProgress();
        }
    }
}
