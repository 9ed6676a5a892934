/*
 * Drives an audio device over a Bluetooth serial link. It sends text "get"/"set" commands through
 * a CommandQueue, keeps the replies in a DeviceData cache, and reports each change to Observable
 * observers as a DeviceStateEvent argument. Connecting runs as a chain of callbacks: onConnected
 * reads the serial number, then the firmware version, product type and flag register one after
 * another. It then works out the device type and loads the multiplexed keys, ending in READY or
 * FAILED. The setters update the cache right away and notify observers, even when the write is
 * dropped. Unsolicited device lines arrive in onCommandReceived and are parsed like multiplexed
 * replies.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.bluetooth.BluetoothSerialImplementation;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;
import valvadex.ai_google.almando_control.services.Persistency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Registered with its own CommandQueue as the listener for lines the device sends without a
 * request.
 */
public class AlmandoDevice extends Observable implements CommandQueue.CommandListener {
    private static final String TAG = "AlmandoDevice";

    /**
     * Callback for one queued read. The connect chain treats onFailure as fatal, while retrieveKey
     * turns it into an empty cached value.
     */
    public interface CommandResultListener {
        void onResultReceived(@NonNull String result);
        void onFailure();
    }

    /**
     * Called exactly once per fetchVersionInfo, with keys "DECODER" and optionally "MULTIPLAY". A
     * reply that does not parse is stored as -1, and a failed read ends the chain with whatever
     * was collected.
     */
    public interface VersionInfoListener {
        void onVersionInfoReceived(@NonNull HashMap<String, Integer> versions);
    }

    public interface KeyRetrievalListener {
        void onFinished();
    }

    public enum DeviceStateEvent {
        DEVICE_READY,
        DEVICE_CHANGED,
        DEVICE_CONNECTED,
        DEVICE_DISCONNECTED,
        DEVICE_FAILED
    }

    /**
     * Internal connection states of the device
     */
    private enum DeviceState {
        INITIALIZED,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        READY
    }

    private BluetoothSerialImplementation serialImplementation;
    /**
     * Starts as INITIALIZED, so isConnected is false and every read or write helper drops its
     * command until onConnected runs.
     */
    private DeviceState deviceState = DeviceState.INITIALIZED;
    private DeviceData deviceData;

    private CommandQueue commandQueue;

    /**
     * Set to empty when the device answers with "?". It is also part of the persisted user-switch
     * keys, so those settings are stored per device.
     */
    private String serialNumber = "";
    private String firmwareVersion = "";
    private InputSource currentInputSource;
    private boolean advancedProtocolSupported = false;
    private boolean beingUpdated = false;

    /**
     * Stays TYPE0 until determineDeviceType succeeds. The device type selects which InputSource an
     * index maps to.
     */
    private Configuration.DeviceType deviceType = Configuration.DeviceType.TYPE0;

    private WISAController wisaController;

    /**
     * Keys that setKeyForSource and setKeyForSourceWithIndex also write to the paired source while
     * echo is enabled.
     */
    private ArrayList<String> pairedEchoedCommands = new ArrayList<>();
    private boolean echoEnabled = false;


    public AlmandoDevice(@NonNull BluetoothSerialImplementation bluetoothSerialImplementation) {
        serialImplementation = bluetoothSerialImplementation;
        commandQueue = new CommandQueue(serialImplementation);
        commandQueue.setActiveCommandListener(this);
        deviceData = new DeviceData();
        wisaController = new WISAController(this);

        // create echo pairs
        pairedEchoedCommands.add(Configuration.KEY_DOWNMIX);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_TREBLE);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_BASS);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_LOUDNESS);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_APP_VOLUME_CONTROL);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_LIPSYNC);
        pairedEchoedCommands.add(Configuration.KEY_INPUT_APP_VOLUME_GAIN);
        pairedEchoedCommands.add(Configuration.KEY_DPL2_ON);
        pairedEchoedCommands.add(Configuration.KEY_EQ_MODE);
        pairedEchoedCommands.add(Configuration.KEY_BALANCE_CONTROL);
    }

    @NonNull
    public synchronized DeviceData getDeviceData() {
        // deviceData is created in the constructor, so this guard only matters if the field is
        // ever cleared.
        if (deviceData == null) deviceData = new DeviceData();
        return deviceData;
    }

    @NonNull
    public WISAController getWISAController() {
        return wisaController;
    }

    public void setEchoEnabled(boolean echo) {
        AppLog.w(TAG, "setEchoEnabled", "to: " + (echo? "ON" : "OFF"));
        echoEnabled = echo;
    }

    /**
     * The state must become CONNECTED before readRaw is called, because readRaw silently drops the
     * query otherwise. reset clears values cached from an earlier session before anything new is
     * read.
     */
    public void onConnected() {
        deviceState = DeviceState.CONNECTED;
        deviceData.reset();
        setBeingUpdated(false);
        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_CONNECTED);

        // Each step starts only in the previous step's callback, so the initial reads run strictly
        // in order. Only a failed serial number read aborts here.
        readRaw(Configuration.COMMAND_SERIALNO, new CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String message) {
                AppLog.d(TAG, "onConnected", "Serial number received: " + message);

                if (message.contains("?")) {
                    serialNumber = "";
                } else {
                    serialNumber = message;
                }

                // retrieveKey reports onFinished even when the read fails (it stores an empty
                // value), so a missing firmware version, product type or flag register does not
                // stop the chain.
                retrieveKey(Configuration.KEY_FW_VERSION, new KeyRetrievalListener() {
                    @Override
                    public void onFinished() {
                    firmwareVersion = deviceData.getStringValue(Configuration.KEY_FW_VERSION);

                    retrieveKey(Configuration.KEY_PRODUCT_TYPE, new KeyRetrievalListener() {
                        @Override
                        public void onFinished() {
                            retrieveKey(Configuration.KEY_FLAG_REGISTER, new KeyRetrievalListener() {
                                @Override
                                public void onFinished() {
                                    onBecameReady();
                                }
                            });
                        }
                    });
                    }
                });
            }

            @Override
            public void onFailure() {
                onCommunicationFailed();
            }
        });
    }

    /**
     * Observers are told of the failure before the serial link is closed.
     */
    private void onCommunicationFailed() {
        deviceState = DeviceState.FAILED;
        AppLog.d(TAG, "onConnected", "Device failed to retrieve initial info");
        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_FAILED);
        serialImplementation.close();
    }

    /**
     * The command queue is reset before observers hear of the disconnect.
     */
    public void onDisconnected() {
        AppLog.d(TAG, "onDisconnected", "Called");
        deviceState = DeviceState.DISCONNECTED;
        commandQueue.reset();
        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_DISCONNECTED);
    }

    public String getDeviceIdentifier() {
        return serialImplementation.getBluetoothAddress();
    }

    public void setAdvancedProtocolSupported(boolean value) { advancedProtocolSupported = value; }
    public boolean isAdvancedProtocolSupported() { return advancedProtocolSupported; }

    /**
     * READY counts as connected too, so commands keep flowing after initialisation.
     */
    public boolean isConnected() { return deviceState == DeviceState.CONNECTED || deviceState == DeviceState.READY; }

    private void onBecameReady() {
        // An unknown product type fails the whole connection instead of going on to load data.
        if (determineDeviceType()) {
            fetchInitialData();
        } else {
            onCommunicationFailed();
        }

    }

    /**
     * Example traces: type "" with flag register "5" gives TYPE3. Type "4" gives TYPE4. Type ""
     * with an empty flag register, or type "abc", fails to parse, leaves value 0 and gives TYPE0.
     * Type "1" or "7" logs UNKNOWN and returns false.
     */
    private boolean determineDeviceType() {
        boolean result = true;
        String type = deviceData.getStringValue(Configuration.KEY_PRODUCT_TYPE);
        String oldType = deviceData.getStringValue(Configuration.KEY_FLAG_REGISTER);

        // An empty product type together with a non-empty flag register is treated as TYPE3
        // without parsing anything.
        if (type.length() == 0 && oldType.length() > 0) {
            deviceType = Configuration.DeviceType.TYPE3;
            AppLog.d(TAG, "determineDeviceType", "DeviceType is " + deviceType.toString());
            return result;
        }

        int value = 0;
        try {
            value = Integer.parseInt(type);
        } catch (Exception e) {
        }

        // Any value that does not parse also lands here as 0, so it is treated as TYPE0 and not as
        // unknown.
        if (value == 0) {
            deviceType = Configuration.DeviceType.TYPE0;
        } else if (value == 2) {
            deviceType = Configuration.DeviceType.TYPE2;
        } else if (value == 3) {
            deviceType = Configuration.DeviceType.TYPE3;
        } else if (value == 4) {
            deviceType = Configuration.DeviceType.TYPE4;
        } else {
            AppLog.w(TAG, "determineDeviceType", "DeviceType is UNKNOWN");
            return false;
        }

        AppLog.d(TAG, "determineDeviceType", "DeviceType is " + deviceType.toString());
        return result;
    }

    /**
     * An empty 0x4000 reply means the old protocol, and READY follows at once. Otherwise both
     * 0x4000 and 0x4001 are parsed before READY. A failed read here fails the device, as a failed
     * serial number read does.
     */
    private void fetchInitialData() {
        // read multiplexed keys first
        readKey(Configuration.KEY_ADVANCED_API1, new CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                // check if we know the multiplexing command
                setAdvancedProtocolSupported(!result.isEmpty());

                if (isAdvancedProtocolSupported()) {
                    // processOwnDeviceChange runs after each batch, so the current input source
                    // follows any active-source key the batch contained.
                    processMultipleKeys(result);
                    processOwnDeviceChange();
                    deviceData.dump();

                    readKey(Configuration.KEY_ADVANCED_API2, new CommandResultListener() {
                        @Override
                        public void onResultReceived(@NonNull String result) {
                            processMultipleKeys(result);
                            processOwnDeviceChange();
                            deviceData.dump();

                            AppLog.d(TAG, "onBecameReady", "Device is READY");
                            // READY is set only after the second multiplexed reply is parsed; a
                            // failure on either read fails the device instead.
                            deviceState = DeviceState.READY;
                            setChanged();
                            notifyObservers(DeviceStateEvent.DEVICE_READY);
                        }

                        @Override
                        public void onFailure() {
                            onCommunicationFailed();
                        }
                    });
                } else {
                    // send device ready event if we use old protocol
                    AppLog.w(TAG, "fetchInitialData", "Old protocol detected");
                    deviceState = DeviceState.READY;
                    setChanged();
                    notifyObservers(DeviceStateEvent.DEVICE_READY);
                    AppLog.d(TAG, "onBecameReady", "Device is READY");
                }
            }

            @Override
            public void onFailure() {
                onCommunicationFailed();
            }
        });
    }

    /**
     * Like every helper below, this is a silent no-op unless the device is CONNECTED or READY. No
     * callback fires for a dropped command.
     */
    public void writeRaw(String operation) {
        if (isConnected()) commandQueue.putWriteCommand(operation);
    }

    public void readRaw(String query, @Nullable CommandResultListener listener) {
        if (isConnected()) commandQueue.putReadCommand(query, listener);
    }

    public void readRaw(String query, @Nullable CommandResultListener listener, boolean isService) {
        if (isConnected()) commandQueue.putReadCommand(query, listener, isService);
    }

    public void readRaw(String query, long timeout, @Nullable CommandResultListener listener) {
        if (isConnected()) commandQueue.putReadCommand(query, timeout, listener, false);
    }

    public void readRaw(String query, long timeout, @Nullable CommandResultListener listener, boolean isService) {
        if (isConnected()) commandQueue.putReadCommand(query, timeout, listener, isService);
    }

    /**
     * Queries are sent as "get <key>". The listener receives the raw reply, which still has to go
     * through processKey or processMultipleKeys.
     */
    public void readKey(String key, @Nullable CommandResultListener listener) {
        if (isConnected()) commandQueue.putReadCommand("get " + key, listener);
    }

    /**
     * Sends "set <key> <value>". For example, key "x" with value "1" becomes "set x 1".
     */
    public void writeKey(String key, String value) {
        if (isConnected()) commandQueue.putWriteCommand("set " + key + " " + value);
    }

    /**
     * The index is appended last, so key "x", value "1" and index 2 become "set x 1 2".
     */
    public void writeKey(String key, String value, Integer index) {
        if (isConnected()) commandQueue.putWriteCommand("set " + key + " " + value + " " + index.toString());
    }

    /**
     * Both outcomes store something under the key and then call onFinished, so callers can chain
     * reads without handling errors.
     */
    public void retrieveKey(@NonNull final String key, @NonNull final KeyRetrievalListener listener) {
        readKey(key, new CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String message) {
                 AppLog.d(TAG, "retrieveKey", "Key value received: " + message);
                 deviceData.setValue(key, processKey(message));
                listener.onFinished();
            }

            @Override
            public void onFailure() {
                AppLog.d(TAG, "retrieveKey", "Failed to retrieve key value. using default.");
                deviceData.setValue(key, "");
                listener.onFinished();
            }
        });
    }

    @NonNull
    public String processKey(@NonNull String message) {
        // A reply is split on whitespace and its second token is kept. For example, "fw 123" gives
        // "123". A single token containing "-" becomes empty, and any other single token is
        // returned unchanged.
        final String[] lines = message.split("\\s+");
        if (lines.length >= 2) {
            message = lines[1];
        } else if (message.contains("-")){
            message = "";
        }

        // TODO: maybe it will be good here to do overall validation and clear?
        return message;
    }

    /**
     * Each line either holds a plain "key value" pair or is a tab-separated row of per-source
     * values. Example: "bass 3\t5\t-1" stores 3 for the source at index 1, 5 for index 2 and -1
     * for index 3. Example: "vol 20" stores the global value 20. Lines with too few tokens are
     * skipped.
     */
    private void processMultipleKeys(@NonNull String message) {
        final String[] lines = message.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("\t")) {
                // looks like source-based value
                final String[] tokens = lines[i].split("\\t");
                if (tokens.length > 1) {
                    // extract key, it is located in the first token
                    final String[] subtokens = tokens[0].split("\\s+");
                    if (subtokens.length >= 2) {
                        final String key = subtokens[0];
                        // 1st value belongs to the source with index 1
                        InputSource src = Configuration.getInputSourceByIndex(getDeviceType(), 1);

                        if (src != null) {
                            deviceData.setSourceValue(src.getType(), key, subtokens[1]);
                        }

                        // Tab token j belongs to the source at index j + 1. A source index this
                        // device type does not know is skipped, and its value is dropped.
                        for (int j = 1; j < tokens.length; j++) {
                            src = Configuration.getInputSourceByIndex(getDeviceType(), j + 1);
                            if (src != null) {
                                deviceData.setSourceValue(src.getType(), key, tokens[j]);
                            }
                        }
                    }
                }
            } else {
                // looks like single value
                final String[] tokens = lines[i].split("\\s+");
                if (tokens.length >= 2) {
                    deviceData.setValue(tokens[0], tokens[1]);
                }
            }
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @NonNull
    public Configuration.DeviceType getDeviceType() {
        // The null check keeps the @NonNull contract even if deviceType were ever cleared.
        return (deviceType != null) ? deviceType :Configuration.DeviceType.TYPE0;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Nullable
    public synchronized InputSource getCurrentInputSource() {
        return currentInputSource;
    }

    private synchronized void setCurrentInputSource(InputSource src) {
        currentInputSource = src;
    }

    // this should be called for active events from device
    @Override
    public void onCommandReceived(@NonNull String result) {
        // Every unsolicited line is parsed as a multiplexed reply, the active source is refreshed,
        // and DEVICE_CHANGED is sent even if nothing was stored.
        AppLog.d(TAG, "onCommandReceived", "Received command actively from device:" + result);
        // FIXME: Here all commands are treated as arrays, but it might not be so
        processMultipleKeys(result);
        processOwnDeviceChange();

        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
    }

    /**
     * Maps the cached active-source number to an InputSource for the current device type. A
     * missing key, or a number with no matching source, clears the current source.
     */
    private void processOwnDeviceChange() {
        if (deviceData.isValueAvailable(Configuration.KEY_ACTIVE_SOURCE)) {
            Configuration.getSupportedInputSources(deviceType);
            Integer number = deviceData.getNumberValue(Configuration.KEY_ACTIVE_SOURCE);

            InputSource src = Configuration.getInputSourceByIndex(getDeviceType(), number);
            if (src != null) {
                // The current source is replaced only when its type differs, so a repeated report
                // of the same source keeps the existing object.
                if (getCurrentInputSource() == null ||
                    (getCurrentInputSource() != null && getCurrentInputSource().getType() != src.getType()))
                {
                    setCurrentInputSource(src);
                    AppLog.d(TAG, "processOwnDeviceChange", "Changed active source to: " + src.getName());
                }
            } else {
              if (getCurrentInputSource() != null) {
                    AppLog.d(TAG, "processOwnDeviceChange", "Changed active source to: NONE");
                  setCurrentInputSource(null);
              }
            }

        } else {
            AppLog.d(TAG, "processOwnDeviceChange", "No active source available");
            // if no input is reported - we don't have an active source!
            setCurrentInputSource(null);
        }
    }

    /**
     * Also writes the index to the cache, so a later processOwnDeviceChange agrees with the
     * selected source and does not switch it back. A null source does nothing and sends no
     * notification.
     */
    public void setActiveInputSource(@Nullable InputSource source) {
        if (source != null) {
            writeKey(Configuration.KEY_ACTIVE_SOURCE, source.getIndex().toString());
            deviceData.setValue(Configuration.KEY_ACTIVE_SOURCE, source.getIndex().toString());
            setCurrentInputSource(source);
            setChanged();
            notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
        }
    }

    /**
     * The cache is updated and observers are notified even when writeKey dropped the command
     * because the device is not connected.
     */
    public void setKey(@NonNull String key, @NonNull String value) {
        writeKey(key, value);
        deviceData.setValue(key, value);
        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
    }

    /**
     * Does nothing, and sends no notification, when no source is active.
     */
    public void setKeyForActiveSource(@NonNull String key, @NonNull String value) {
        if (currentInputSource != null) {
            writeKey(key, value);
            deviceData.setSourceValue(currentInputSource.getType(), key, value);
            setChanged();
            notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
        }
    }

    /**
     * In echo mode the same unindexed "set" command is sent twice. Only the cache differs: the
     * second value is stored under the paired source type.
     */
    public void setKeyForSource(@NonNull InputSource source, @NonNull String key, @NonNull String value) {
        writeKey(key, value);
        deviceData.setSourceValue(source.getType(), key, value);
        if (isEchoEnabled() && pairedEchoedCommands.contains(key ) && echoSourceType() != null) {
            writeKey(key, value);
            deviceData.setSourceValue(echoSourceType(), key, value);
        }

        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
    }

    /**
     * The echo source's index is found from its type, so the device receives a separate indexed
     * write for that source.
     */
    public void setKeyForSourceWithIndex(@NonNull InputSource source, @NonNull String key, @NonNull String value) {
        writeKey(key, value, source.getIndex());
        deviceData.setSourceValue(source.getType(), key, value);
        if (isEchoEnabled() && pairedEchoedCommands.contains(key ) && echoSourceType() != null) {
            InputSource echoSource = Configuration.getInputSourceBySourceType(getDeviceType(), echoSourceType());
            if (echoSource != null) {
                writeKey(key, value, echoSource.getIndex());
                deviceData.setSourceValue(echoSource.getType(), key, value);
            }
        }


        setChanged();
        notifyObservers(DeviceStateEvent.DEVICE_CHANGED);
    }

    public boolean isEchoEnabled() {
        return echoEnabled;
    }

    /**
     * Only SPDIF2 as the active source can have an echo target, and pairedSourceFor then returns
     * HDMI or null.
     */
    @Nullable
    public InputSource.SourceType echoSourceType() {
        return ((currentInputSource != null) && (currentInputSource.getType() == InputSource.SourceType.SPDIF2))
                ? pairedSourceFor(currentInputSource) : null;
    }

    /**
     * The persisted key joins "userswitch-", the serial number and the source index. It defaults
     * to true when nothing is stored, and a null source returns false.
     */
    public boolean getUserSwitchState(@Nullable InputSource source) {
        boolean result = false;
        if (source != null) {
            result = Persistency.getInstance().retrieveBoolean("userswitch-" + getSerialNumber() + "-" + source.getIndex().toString(), true);
        } else {
            AppLog.e(TAG, "getUserSwitchState", "Trying to get switch state for the NULL source");
        }
        return result;
    }

    public void setUserSwitchState(@Nullable InputSource source, boolean state) {
        if (source != null) {
            Persistency.getInstance().storeBoolean("userswitch-" + getSerialNumber() + "-" + source.getIndex().toString(), state);
        } else {
            AppLog.e(TAG, "setUserSwitchState", "Trying to write switch state for the NULL source");
        }
    }

    /**
     * Returns HDMI only for SPDIF2 when the cached TOS link 2 TV-sound flag is true; every other
     * case gives null.
     */
    @Nullable
    public InputSource.SourceType pairedSourceFor(@NonNull InputSource src) {
        InputSource.SourceType result = null;
        if ((src.getType() == InputSource.SourceType.SPDIF2) &&
            (getDeviceData().getBoolValue(Configuration.KEY_TOS_LINK2_IS_TV_SOUND) == true)) {
            result = InputSource.SourceType.HDMI;
        }
        return result;
    }

    /**
     * A fresh map is used for each call, so results from concurrent requests do not mix.
     */
    public void fetchVersionInfo(@NonNull VersionInfoListener listener) {
        HashMap<String, Integer> infoMap = new HashMap<>();
        requestDecoderVersion(infoMap, listener);
    }

    private void requestDecoderVersion(@NonNull final HashMap<String, Integer> infoMap, @NonNull final VersionInfoListener listener) {
        readKey(Configuration.KEY_FW_VERSION, new CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String message) {
                Integer ver = Extensions.parseInt(processKey(message), -1);
                infoMap.put("DECODER", ver);
                // The multiplay version is queried only on TYPE0 devices whose decoder version is
                // above FirmwareUpdater.MIN_DECODER_VERSION. An unparsed version of -1 skips this
                // step.
                if ((getDeviceType() == Configuration.DeviceType.TYPE0) && (ver > FirmwareUpdater.MIN_DECODER_VERSION)) {
                    requestMultiplayVersion(infoMap, listener);
                } else {
                    listener.onVersionInfoReceived(infoMap);
                }
            }

            @Override
            public void onFailure() {
                listener.onVersionInfoReceived(infoMap);
            }
        });
    }

    private void requestMultiplayVersion(@NonNull final HashMap<String, Integer> infoMap, @NonNull final VersionInfoListener listener) {
        readKey(Configuration.KEY_FW_VERSION_MULTIPLAY, new CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String message) {
                Integer ver = Extensions.parseInt(processKey(message), -1);
                infoMap.put("MULTIPLAY", ver);
                listener.onVersionInfoReceived(infoMap);
            }

            @Override
            public void onFailure() {
                listener.onVersionInfoReceived(infoMap);
            }
        });
    }

    public void disconnect() { serialImplementation.close(); }

    /**
     * Synchronized together with isBeingUpdated so the flag can be read from another thread.
     * onConnected clears it.
     */
    public synchronized void setBeingUpdated(boolean state) {beingUpdated = state; }
    public synchronized boolean isBeingUpdated() { return beingUpdated; }
}
