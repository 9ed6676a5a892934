/*
 * Downloads a firmware image over HTTP and pushes it to one device module through a chain of
 * asynchronous steps, each callback starting the next. The steps are: download, query package
 * size, send hex-encoded packages one by one, verify a running CRC, optional module and device
 * resets, then a delayed SUCCESS. Status and progress go to one listener, and any failure ends the
 * chain with a failed status. Image, package size, offset and CRC are instance state shared by
 * these callbacks. In simulation mode a local stub answers sends and verify with "OK" and the
 * resets are skipped.
 */
package valvadex.ai_google.almando_control.device;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DownloadManager;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class FirmwareUpdater  {
    private static final String TAG = "FirmwareUpdater";

    public enum UpdateModule {
        DECODER, MULTIPLAY, INVALID
    }

    /**
     * Command names for one module. For INVALID, all three stay empty strings.
     */
    private class TypeInfo {
        public String cmdPackageSize = "";
        public String cmdSend = "";
        public String cmdVerify = "";
    }

    public interface FirmwareUpdateListener {
        enum UpdateStatus {
            INITIAL, DOWNLOADING, PREPARING, SENDING, DOWNLOAD_FAILED, SENDING_FAILED,
            INSTALLING, INSTALLING_FAILED, CANCELLED, SUCCESS
        }

        void onUpdateStatusChanged(UpdateStatus newStatus, Integer currentProgress);
    }

    FirmwareUpdateListener listener;
    /**
     * Last reported status. updateStatus notifies the listener only when this changes.
     */
    FirmwareUpdateListener.UpdateStatus status = FirmwareUpdateListener.UpdateStatus.INITIAL;

    public static String DECODER_PACKAGE_SIZE_COMMAND = "0x1801";
    public static String DECODER_SEND_COMMAND = "fwstore";
    public static String DECODER_VERIFY_COMMAND = "fwverify";
    public static String DECODER_RESET_COMMAND = "reset";

    public static String MULTIPLAY_PACKAGE_SIZE_COMMAND = "0x0010";
    public static String MULTIPLAY_SEND_COMMAND = "mpfwstore";
    public static String MULTIPLAY_VERIFY_COMMAND = "mpfwverify";
    public static String MULTIPLAY_RESET_COMMAND = "mpreset";

    public static Integer DEFAULT_PACKAGE_SIZE = 32;
    public static Long VERIFY_TIMEOUT = 60L;

    /**
     * Lowercase digits that buildDataPackage uses to hex-encode each byte.
     */
    static final private char[] hexArray = "0123456789abcdef".toCharArray();
    private boolean simulationMode;
    public void setSimulationMode(boolean simulationMode) {
        this.simulationMode = simulationMode;
    }

    private CRC crc;
    private AlmandoDevice device;
    private UpdateModule updaterType;

    private OkHttpClient client;
    private String url;


    /**
     * The whole downloaded image, set on a successful response and read by every later step.
     */
    private byte firmwareData[];

    /**
     * Bytes per package and the offset of the next package. executeSending sets the offset to 0
     * before the first send, and each acknowledged package advances it.
     */
    private Integer packageSize;
    private Integer currentOffset;

    /**
     * Checked before each package and before verification, so setting it stops the chain with
     * CANCELLED at the next check, not in the middle of a package.
     */
    private boolean cancel;
    /**
     * A full reset sends the reset command, disconnects, and waits 15 s before SUCCESS. The module
     * reset applies only to MULTIPLAY updates.
     */
    private boolean executeFullReset = false;
    private boolean executeModuleReset = true;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    public void setExecuteFullReset(boolean executeFullReset) {
        this.executeFullReset = executeFullReset;
    }
    public boolean isExecuteFullReset() {return executeFullReset;}

    public boolean isExecuteModuleReset() {
        return executeModuleReset;
    }

    public void setExecuteModuleReset(boolean executeModuleReset) {
        this.executeModuleReset = executeModuleReset;
    }


    private TypeInfo typeInfo;
    private FirmwareUpdater(@NonNull AlmandoDevice device, UpdateModule type, String url) {
        this.device = device;
        this.updaterType = type;
        this.url = url;
        this.typeInfo = infoForType(type);

        // The interceptor logs full request and response bodies, which for the download include
        // the firmware bytes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.networkInterceptors().add(logging);

        client = builder.build();
    }

    private TypeInfo infoForType(UpdateModule type) {
        TypeInfo info = new TypeInfo();
        if(type == UpdateModule.DECODER) {
            info.cmdPackageSize = DECODER_PACKAGE_SIZE_COMMAND;
            info.cmdSend = DECODER_SEND_COMMAND;
            info.cmdVerify = DECODER_VERIFY_COMMAND;
        } else if(type == UpdateModule.MULTIPLAY) {
            info.cmdPackageSize = MULTIPLAY_PACKAGE_SIZE_COMMAND;
            info.cmdSend = MULTIPLAY_SEND_COMMAND;
            info.cmdVerify = MULTIPLAY_VERIFY_COMMAND;
        }
        return info;
    }

    public static FirmwareUpdater createDecoderUpdater(@NonNull AlmandoDevice device, @NonNull String url) {
        return new FirmwareUpdater(device, UpdateModule.DECODER, url);
    }

    public static FirmwareUpdater createMultiplayUpdater(@NonNull AlmandoDevice device, @NonNull String url) {
        return new FirmwareUpdater(device, UpdateModule.MULTIPLAY, url);
    }

    public void setListener(FirmwareUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * The listener receives progress 0 with each status change. Repeating the current status sends
     * nothing.
     */
    private void updateStatus(FirmwareUpdateListener.UpdateStatus newStatus) {
        AppLog.d(TAG, "updateStatus","Old: " + this.status.toString() + " New: " + newStatus.toString() );

        if(newStatus != status) {
            status = newStatus;
            if(this.listener != null) {
                this.listener.onUpdateStatusChanged(newStatus, 0);
            }
        }
    }

    /**
     * Sends the current status again with a percentage, without changing the status.
     */
    private void updateProgress(Integer percentage) {
        AppLog.d(TAG, "updateProgress",  "" + percentage);
        if(this.listener != null) {
            this.listener.onUpdateStatusChanged(this.status, percentage);
        }
    }

    public static final Integer MIN_DECODER_VERSION = 0x01000600; // 1.0.6.0

    /**
     * Returns the modules to update, in order. For TYPE0 the list stays empty unless
     * multiVersionAvailable and both decoder versions are known. Other device types compare only
     * decoder versions. For example, TYPE0 with decoder current 0x01000500 and available
     * 0x01000700 is below the minimum and older, giving [DECODER, MULTIPLAY].
     */
    @NonNull
    public static ArrayList<UpdateModule> buildModuleList(@NonNull Configuration.DeviceType deviceType,
                                                          @Nullable Integer decoderVersionCurrent, @Nullable Integer decoderVersionAvailable,
                                                          @Nullable Integer multiVersionCurrent, @Nullable Integer multiVersionAvailable) {
        ArrayList<UpdateModule> steps = new ArrayList<>();
        if(deviceType == Configuration.DeviceType.TYPE0) {
            if(multiVersionAvailable != null && decoderVersionCurrent != null && decoderVersionAvailable != null) {
                if (decoderVersionCurrent < MIN_DECODER_VERSION) {
                    // Below the minimum, nothing is scheduled, not even MULTIPLAY, unless a newer
                    // decoder is available.
                    if (decoderVersionCurrent < decoderVersionAvailable) {
                        steps.add(UpdateModule.DECODER);
                        steps.add(UpdateModule.MULTIPLAY);
                    }
                } else {
                    // At or above the minimum, MULTIPLAY comes first when its version is unknown
                    // (null or -1) or older, followed by DECODER if that is older.
                    if (multiVersionCurrent == null || multiVersionCurrent == -1 || multiVersionCurrent < multiVersionAvailable) {
                        steps.add(UpdateModule.MULTIPLAY);
                    }
                    if (decoderVersionCurrent < decoderVersionAvailable) {
                        steps.add(UpdateModule.DECODER);
                    }
                }
            }
        } else {
            if (decoderVersionCurrent != null && decoderVersionAvailable != null) {
                if (decoderVersionCurrent < decoderVersionAvailable) {
                    steps.add(UpdateModule.DECODER);
                }
            }
        }
        return steps;
    }

    public static boolean isNewFirmwareAvailable(@NonNull Configuration.DeviceType deviceType, DownloadManager.UpdateInfo updateInfo,
                                                 @Nullable Integer decoderCurrentVersion, @Nullable Integer multiplayCurrentVersion) {
        // Any non-empty module list counts as an available update. The update info supplies both
        // available versions.
        return buildModuleList(deviceType,decoderCurrentVersion, updateInfo.fwVersion,multiplayCurrentVersion,updateInfo.mpVersion).size() > 0;
    }

    /**
     * Returns at once; the rest of the chain runs in callbacks.
     */
    public void startUpdate() {
        executeDownloadPackage();
    }

    private void executeDownloadPackage() {
        updateStatus(FirmwareUpdateListener.UpdateStatus.DOWNLOADING);

        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .url(this.url)
                .build();

        AppLog.d(TAG, "downloadPackage", "Request: " + request.toString());

        // OkHttp runs these callbacks on its own worker thread, so the device query that follows
        // starts from there.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                updateStatus(FirmwareUpdateListener.UpdateStatus.DOWNLOAD_FAILED);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-success response and a failed body read both leave firmwareData null
                    // and report DOWNLOAD_FAILED.
                    firmwareData = response.isSuccessful() ? response.body().bytes() : null;
                } catch (IOException e) {
                    firmwareData = null;
                }

                if(firmwareData != null) {
                    AppLog.d(TAG, "downloadPackage", "Received: " + firmwareData.length);
                    executeGettingPackageSize();
                } else {
                    updateStatus(FirmwareUpdateListener.UpdateStatus.DOWNLOAD_FAILED);
                }
            }
        });
    }

    private void executeGettingPackageSize() {
        updateStatus(FirmwareUpdateListener.UpdateStatus.PREPARING);
        AppLog.d(TAG, "executeGettingPackageSize", "Called");

        // Reads this module's package-size key before any data is sent.
        getDevice().readKey(typeInfo.cmdPackageSize, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                packageSize = Extensions.parseInt(getDevice().processKey(result), 0);
                // A result that parses to 0 is treated as an older firmware and falls back to
                // DEFAULT_PACKAGE_SIZE, 32 bytes. Only a negative size reaches SENDING_FAILED.
                if(packageSize == 0) {
                    packageSize = DEFAULT_PACKAGE_SIZE;
                    AppLog.d(TAG, "executeGettingPackageSize", "Received no response. Assuming older FW and this size: " + String.valueOf(packageSize));
                }

                if(packageSize > 0) {
                    if(simulationMode) {
                        // Simulation uses larger packages, for example 32 × 64 = 2048 bytes, so
                        // fewer 100 ms stub replies are needed.
                        packageSize = packageSize * 64;
                    }
                    AppLog.d(TAG, "executeGettingPackageSize", "Received package size: " + String.valueOf(packageSize));
                    executeSending();
                }else {
                    updateStatus(FirmwareUpdateListener.UpdateStatus.SENDING_FAILED);
                }
            }

            @Override
            public void onFailure() {
                updateStatus(FirmwareUpdateListener.UpdateStatus.SENDING_FAILED);
            }
        });
    }

    private void executeSending() {
        updateStatus(FirmwareUpdateListener.UpdateStatus.SENDING);
        AppLog.d(TAG, "executeSending", "Called");
        if(simulationMode) {
            AppLog.w(TAG, "executeSending", "SIMULATION MODE");
        }
        // Offset and CRC start fresh here because buildDataPackage folds every sent byte into the
        // CRC, and verification checks it against the whole image.
        currentOffset = 0;
        crc = new CRC();
        crc.reset();
        sendNextPackage();
    }

    /**
     * Recurses through result callbacks. Each reply containing "OK" advances currentOffset by
     * packageSize and sends the next package; any other reply or a failure stops with
     * SENDING_FAILED. Once the offset reaches the image length, including for an empty image, the
     * chain moves on to verification.
     */
    private void sendNextPackage() {
        AppLog.d(TAG, "sendNextPackage", "Called. Current offset: " + currentOffset);

        if(cancel) {
            updateStatus(FirmwareUpdateListener.UpdateStatus.CANCELLED);
        }
        else if(currentOffset < firmwareData.length) {
            // Progress is the share already acknowledged, for example offset 64 of 256 bytes gives
            // 25. It never reports 100 here.
            double percentage = 100.0*((double)currentOffset/(double) firmwareData.length);

            updateProgress((int)percentage);

            AlmandoDevice.CommandResultListener listener = new AlmandoDevice.CommandResultListener() {
                @Override
                public void onResultReceived(@NonNull String result) {
                    AppLog.d(TAG, "sendNextPackage", "Result: " + result);

                    if (result.contains("OK")) {
                        currentOffset += packageSize;
                        sendNextPackage();
                    } else {
                        updateStatus(FirmwareUpdateListener.UpdateStatus.SENDING_FAILED);
                    }
                }

                @Override
                public void onFailure() {
                    updateStatus(FirmwareUpdateListener.UpdateStatus.SENDING_FAILED);
                }
            };

            String message = buildDataPackage(firmwareData, currentOffset, packageSize, crc);

            if(simulationMode) {
                deviceSimulator.readRaw(message, listener);
            } else {
                getDevice().readRaw(message, listener, true);
            }
        } else {
            executeInstalling();
        }
    }

    /**
     * Answers every command with "OK" after 100 ms, posted to the Looper of the thread that calls
     * readRaw.
     */
    private class DeviceSimulator {
        public void readRaw(String command, @Nullable AlmandoDevice.CommandResultListener listener) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onResultReceived("OK");
                    }
                }
            }, 100);
        }
    }

    private DeviceSimulator deviceSimulator = new DeviceSimulator();

    private void executeInstalling() {
        // Status becomes INSTALLING before the cancel check, so a cancel at this point reports
        // INSTALLING and then CANCELLED.
        updateStatus(FirmwareUpdateListener.UpdateStatus.INSTALLING);
        AppLog.d(TAG, "executeInstalling", "Called");

        if(cancel) {
            updateStatus(FirmwareUpdateListener.UpdateStatus.CANCELLED);
        } else {
            // Asks the device to check the CRC accumulated over everything sent, formatted as
            // eight hex digits. Only a reply containing "OK" continues to the resets.
            String message = String.format("%s 0x%08x",typeInfo.cmdVerify, crc.getValue());

            AlmandoDevice.CommandResultListener listener = new AlmandoDevice.CommandResultListener() {
                @Override
                public void onResultReceived(@NonNull String result) {
                    if (result.contains("OK")) {
                        executeModuleReset();
                    } else {
                        updateStatus(FirmwareUpdateListener.UpdateStatus.INSTALLING_FAILED);
                    }
                }

                @Override
                public void onFailure() {
                    updateStatus(FirmwareUpdateListener.UpdateStatus.INSTALLING_FAILED);
                }
            };

            if(simulationMode) {
                deviceSimulator.readRaw(message, listener);
            } else {
                // Verification passes VERIFY_TIMEOUT as a timeout argument, which the data
                // packages do not.
                getDevice().readRaw(message, VERIFY_TIMEOUT.longValue(), listener);
            }
        }
    }

    /**
     * Hex-encodes up to size bytes from offset and adds exactly those bytes to the running CRC.
     * For example, a 100-byte image at offset 96 with size 32 gives count 4 and the message
     * "fwstore 0x00000060 0x04" followed by 8 hex characters.
     */
    private String buildDataPackage(byte[] data, Integer offset, Integer size, CRC checksum) {

        char[] hexChars = new char[size * 2];
        int count = 0;
        for ( int j = 0; j < size; j++ ) {
            if(offset + j < data.length) {
                int v = data[offset + j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                count++;
            }
        }

        checksum.update(data, offset, count);

        // The last package may be shorter: only the bytes that exist are sent and announced.
        String hexStr = new String(hexChars, 0, count * 2);

        String message = String.format("%s 0x%08x 0x%02x %s",typeInfo.cmdSend, offset, count, hexStr);

        AppLog.d(TAG, "buildDataPackage", "Message: " +  message + " (crc:" + checksum.getValue() + ")");
        return message;
    }

    /**
     * Only a MULTIPLAY update with module reset enabled sends the module reset. Its reply is
     * ignored, and both success and failure wait before the device step.
     */
    private void executeModuleReset() {
        AppLog.d(TAG, "executeModuleReset", "Called");

        if(simulationMode) {
            executeDeviceReset();
        } else {
            AppLog.d(TAG, "updateType", updaterType == UpdateModule.MULTIPLAY ? "MULTIPLAY" : "DECODER");
            AppLog.d(TAG, "isExecuteModuleReset", isExecuteModuleReset() ? "YES" : "NO");


            if(updaterType == UpdateModule.MULTIPLAY && isExecuteModuleReset()) {
                getDevice().readRaw(MULTIPLAY_RESET_COMMAND, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String result) {
                        waitForModuleReset();
                    }

                    @Override
                    public void onFailure() {
                        waitForModuleReset();
                    }
                });
            } else {
                executeDeviceReset();
            }
        }
    }

    /**
     * Gives the module 5 s to restart, posted on the main thread, before the device step.
     */
    private void waitForModuleReset() {
        AppLog.d(TAG, "waitForModuleReset", "Called");

        final Integer waitTimeInSeconds = 5;

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeDeviceReset();
            }
        }, waitTimeInSeconds * 1000);
    }

    /**
     * With a full reset, the decoder reset command is sent and its outcome is ignored. Otherwise
     * the chain goes straight to finalizeUpdate.
     */
    private void executeDeviceReset() {

        AppLog.d(TAG, "executeDeviceReset", "Called. Full Reset: " + (executeFullReset ? "YES" : "NO"));

        if(simulationMode) {
            finalizeUpdate();
        } else {
            if(executeFullReset) {
                //Reset firmware
                getDevice().readRaw(DECODER_RESET_COMMAND, new AlmandoDevice.CommandResultListener() {
                    @Override
                    public void onResultReceived(@NonNull String result) {
                        finalizeUpdate();
                    }

                    @Override
                    public void onFailure() {
                        finalizeUpdate();
                    }
                });
            } else {
                finalizeUpdate();
            }
        }
    }

    /**
     * Disconnects first on a full reset, then waits on the main thread, 15 s after a full reset
     * and 5 s otherwise, before reporting SUCCESS.
     */
    private void finalizeUpdate() {
        AppLog.d(TAG, "finalizeUpdate", "Called ");

        if(executeFullReset) {
            getDevice().disconnect();
        }

        final Integer waitTimeInSeconds = executeFullReset ? 15 : 5;

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateStatus(FirmwareUpdateListener.UpdateStatus.SUCCESS);
            }
        }, waitTimeInSeconds * 1000);
    }

    @NonNull
    public AlmandoDevice getDevice() {
        return device;
    }

    /**
     * Bitwise CRC-32 with the reflected polynomial 0xEDB88320 and start value 0xFFFFFFFF. The Long
     * stays within 32 bits because each step shifts right and XORs in a 32-bit constant.
     */
    private class CRC {
        private Long value = 0L;

        public CRC() {
            reset();
        }

        public void reset() {
            value = 0xFFFFFFFFL;
        }

        public void update(byte[] data, int offset, int size) {
            for ( int j = 0; j < size; j++ ) {
                int b = data[j + offset] & 0xFF;
                value = crc32(value, b);
            }
        }

        private Long crc32(Long value, int b) {
            Long crc = value ^ b;

            for ( int i = 7;  i >= 0; i--) {
                Long lowestBit = crc & 1;
                crc >>= 1;
                // mask is -1 when the shifted-out bit was 1 and 0 otherwise, so the polynomial is
                // XORed in only for set bits, without a branch.
                Long mask = -lowestBit;
                crc = crc^( 0xEDB88320L & mask );
            }

            return crc;
        }

        /**
         * Returns the running register as it stands; executeInstalling formats it into the verify
         * command.
         */
        public Long getValue() {
            return value;
        }
    }
}
