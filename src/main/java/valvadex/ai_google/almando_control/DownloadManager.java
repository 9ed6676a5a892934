/*
 * Fetches a JSON firmware index over HTTP with OkHttp and extracts the update details for one
 * device type. requestUpdateInfo picks the index address, enqueues the request and, on success,
 * parses the product entry whose key matches the device type. On a network error, a non-2xx status
 * or a parse failure the receiver gets null. Callbacks arrive on OkHttp's background callback
 * thread, not the main thread.
 */
package valvadex.ai_google.almando_control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static final String ONLINE_JSON_URL = "https://www.vendor.example/media/firmware/index.json";
    private static final String ONLINE_JSON_URL_INTEGRATION = "https://www.vendor.example/media/firmware/test/index.json";

    private static final String LOCAL_DECODER_URL_OVERRIDE = "https://www.vendor.example/media/firmware/test/multiplay-surround-switch_V1_2_6_2.almpd";
    private static final String LOCAL_MULTIPLAY_URL_OVERRIDE = "https://www.vendor.example/media/firmware/test/multiplay-surround-switch_V1_2_5_3.almpd";


    private static DownloadManager manager;
    private OkHttpClient client;

    public static DownloadManager getInstance() {
        if (manager == null) {
            manager = new DownloadManager();
        }
        return manager;
    }



    /**
     * A single shared client logs full request and response bodies through a network interceptor.
     */
    private DownloadManager(){

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.networkInterceptors().add(loggingInterceptor);
        client = builder.build();

    }

    /**
     * No method is set, so the builder's default GET is used and no body is sent.
     */
    private Request createRequest(String url){
        return new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .url(url)
                .build();
    }


    /**
     * The system property "firmware.index.url", when set, points the index at another server.
     * Otherwise "TEST" selects the integration index, and any other FIRMWARE_SOURCE value,
     * including "LIVE", selects the live index.
     */
    @NonNull
    private String indexURL() {
        final String override = System.getProperty("firmware.index.url");
        if (override != null) {
            return override;
        }
        final String external_source = BuildConfig.FIRMWARE_SOURCE;
        if ("LIVE".equals(external_source)) {
            return ONLINE_JSON_URL;

        } else if ("TEST".equals(external_source)) {
            return ONLINE_JSON_URL_INTEGRATION;

        } else {
            return ONLINE_JSON_URL;
        }
    }

    /**
     * The body is read before the status is checked. On a non-2xx status the listener gets the
     * numeric code as text, for example "404"; a network failure passes the exception message
     * instead.
     */
    private void executeRequest(Request request, final UpdateManagerListener listener){

        AppLog.d(TAG, "processRequest", "Request: " + request.toString());
        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (listener!=null) listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String responseData = response.body().string();
                if (!response.isSuccessful()) {
                    if (listener!=null) listener.onError(Integer.toString(response.code()));
                } else {
                    if (listener!=null) listener.onSuccess(responseData);
                }
            }
        });
    }



    /**
     * Filled by parseUpdateInfo: the firmware fields and minBuild are required, while the mp and
     * reset fields fall back to 0 and empty strings.
     */
    public class UpdateInfo {
        public String resetLink;
        public String minBuild;
        public String mpLink;
        public Integer mpVersion;

        public String fwLink;
        public Integer fwVersion;

    }

    public interface UpdateInfoReceiver {
        void onReceived(@Nullable UpdateInfo info);
    }

    /**
     * The receiver gets exactly one call, with null when the request or the parsing fails.
     */
    public void requestUpdateInfo(@NonNull final Configuration.DeviceType deviceType, @Nullable final UpdateInfoReceiver receiver) {

        final Request request = createRequest(indexURL());

        executeRequest(request , new UpdateManagerListener() {
            @Override
            public void onError(String message) {
                if (receiver!=null) {
                    receiver.onReceived(null);
                }
            }

            @Override
            public void onSuccess(String response) {
                final UpdateInfo info = parseUpdateInfo(response, deviceType);
                if (info!=null) {
                    // Logs the firmware version and link only when parsing produced a result.
                    AppLog.d(TAG, "requestUpdateInfo", info.fwVersion.toString());
                    AppLog.d(TAG, "requestUpdateInfo", info.fwLink);
                }
                if (receiver!=null) {
                    receiver.onReceived(info);
                }
            }
        });


    }


    /**
     * Maps the device type to its key in the index's product object, for example TYPE3 to "3"; any
     * type not listed maps to null, which makes parsing return null.
     */
    @Nullable
    public String keyForDeviceType(@NonNull Configuration.DeviceType deviceType) {
        String deviceJSONKey = null;
        switch (deviceType) {
            case TYPE2:
                deviceJSONKey = "2";
                break;
            case TYPE3:
                deviceJSONKey = "3";
                break;
            case TYPE0:
                deviceJSONKey = "0";
                break;
            case TYPE4:
                deviceJSONKey = "4";
                break;
        }
        return deviceJSONKey;
    }

    @Nullable
    private UpdateInfo parseUpdateInfo(String response, @NonNull Configuration.DeviceType deviceType) {
        UpdateInfo res = null;
        try {
            res = new UpdateInfo();

            JSONObject jsonRoot = new JSONObject(response);

            JSONObject product = jsonRoot.getJSONObject("product");

            String deviceJSONKey = keyForDeviceType(deviceType);

            if (deviceJSONKey!=null) {
                // getJSONObject throws when the key is absent rather than returning null, so a
                // missing product entry ends in the outer catch with a null result.
                JSONObject productInfo = product.getJSONObject(deviceJSONKey);
                if (productInfo != null) {
                    res.fwVersion = Extensions.parseInt(productInfo.getString("fw-version"), 0);
                    res.fwLink = productInfo.getString("fw-download");
                    // mp-version, mp-download and reset-url are optional only as a group: if any
                    // of them is missing, all three get defaults. Example: mp-version present but
                    // reset-url absent still leaves mpVersion at 0.
                    try {
                        res.mpVersion = Extensions.parseInt(productInfo.getString("mp-version"), 0);
                        res.mpLink = productInfo.getString("mp-download");

                        res.resetLink = productInfo.getString("reset-url");
                    } catch (JSONException e) {
                        res.mpVersion = 0;
                        res.mpLink = "";

                        res.resetLink = "";
                    }

                    // min-build-android is required; if it is missing, the outer catch discards
                    // the whole result.
                    res.minBuild = productInfo.getString("min-build-android");
                }else{
                    res = null;
                }
            } else {
                res = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }


    /**
     * Raw transport result: the response body on success, otherwise an error code or message.
     */
    public interface UpdateManagerListener {
        public void onSuccess(String response);
        public void onError(String message);
    }
}
