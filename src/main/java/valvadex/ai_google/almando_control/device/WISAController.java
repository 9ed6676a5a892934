/*
 * Drives wireless speaker setup on an AlmandoDevice by sending text commands through readRaw or
 * writeRaw and treating replies that contain "OK" as success. It observes the device, and when the
 * device reports ready with WISA support, it runs a load in a fixed order. First it reads the
 * speaker count into channelCount. Then it reads each channel's slot into connections, and then
 * each channel's name into channelNames. Finally it marks the configuration available and notifies
 * its own observers with WISA_CONFIG_LOADED. Scan, test tone, assign, remove and save are single
 * commands that report back through listener callbacks.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class WISAController extends Observable implements Observer {
    private static final String TAG = "WISAController";

    private static final String CMD_PLAY_TONE = "wisatone";
    private static final String CMD_REMOVE = "wisaremove";
    private static final String CMD_GET_SLOT = "wisagetslot";
    private static final String CMD_ASSIGN_SLOT = "wisaassignslot";
    private static final String CMD_GET_SPEAKER_NAMES = "wisaspeakergetnames";
    private static final String CMD_SPEAKER_COUNT = "wisaspeakercount";
    private static final String CMD_SAVE_CONFIG = "wisasaveconfig";
    private static final String CMD_DISCOVER = "wisadiscover";

    private static final Integer MAX_CHANNEL_COUNT = 10;

    private static final Integer DISCOVERY_TYPE_FAST = 0;
    private static final Integer DISCOVERY_TYPE_FULL = 1;

    private static final Integer SCAN_TIMEOUT_IN_SECONDS = 30;
    private static final Integer TIMEOUT_IN_SECONDS = 30;

    private static final Integer TEST_TONE_FREQUENCY_ID = 19;

    /**
     * These are the slot numbers sent by assignSlotToChannel and stored as values in connections;
     * getConnectedSlot also returns SLOT_OFF when a channel has no entry.
     */
    public static final int SLOT_OFF = 0;
    public static final int SLOT_FL = 1;
    public static final int SLOT_FR = 2;
    public static final int SLOT_C = 3;
    public static final int SLOT_LFE = 4;
    public static final int SLOT_SL = 5;
    public static final int SLOT_SR = 6;
    public static final int SLOT_RL = 7;
    public static final int SLOT_RR = 8;

    private AlmandoDevice device;
    private int channelCount = 0;
    /**
     * Maps a 0-based channel index to the name read in step two; it is cleared and rebuilt on each
     * retrieval.
     */
    private HashMap<Integer, String> channelNames = new HashMap<>();
    /**
     * Maps a 0-based channel index to its assigned slot; step one stores only slots above 0, so
     * unassigned channels have no entry.
     */
    private HashMap<Integer, Integer> connections = new HashMap<>();

    /**
     * Only ever set to true, once a load finishes or the speaker count turns out to be zero.
     */
    private boolean configurationAvailable = false;

    /**
     * A shared no-op listener that safeOperationListener returns in place of null, so callbacks
     * can report results without null checks.
     */
    private static OperationListener stubListener = new OperationListener() {
        @Override
        public void onOperationFinished(boolean success) {
        }
    };

    public interface OperationListener {
        void onOperationFinished(boolean success);
    }

    public interface ScanListener {
        void onScanFinished(boolean success, int foundSpeakerCount);
    }

    public enum WISAEvent {
        WISA_CONFIG_LOADED,
    }

    public WISAController(@NonNull AlmandoDevice device) {
        this.device = device;
        // Registering as an observer is what starts automatic loading, because update reacts to
        // the device's DEVICE_READY event.
        this.device.addObserver(this);
    }

    public boolean isConfigurationAvailable() {
        return configurationAvailable;
    }

    public boolean isWISASupported() {
        int featureBitsValue = device.getDeviceData().getNumberValue(Configuration.KEY_FLAG_REGISTER);
        // Bit 0x80 of the flag register marks WISA support.
        return (featureBitsValue & Configuration.FEATURE_MASK_WISA) == Configuration.FEATURE_MASK_WISA;
    }

    public int getConnectedChannelCount() {
        return channelCount;
    }

    @Nullable
    public String getName(int channel) {
        return channelNames.get(channel);
    }

    @NonNull
    public Integer getConnectedSlot(int channel) {
        return connections.get(channel) != null ? connections.get(channel) : SLOT_OFF;
    }

    @Nullable
    public Integer getConnectedChannel(int slot) {
        // Searches linearly by value and returns null when no channel holds the slot; if two
        // channels share a slot, the one returned depends on HashMap iteration order.
        for (Integer key : connections.keySet()) {
            if (connections.get(key) == slot) {
                return key;
            }
        }

        return null;
    }

    public void startFullScan(@Nullable final ScanListener listener) {
        String cmd = CMD_DISCOVER + " " + DISCOVERY_TYPE_FULL.toString();
        AppLog.d(TAG, "startFullScan", "Starting");
        device.readRaw(cmd, SCAN_TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                if (result.contains("OK")) {
                    AppLog.d(TAG, "Succeed", "Result: " + result);
                    // Strips every non-digit character and parses what remains, so a reply "OK 4"
                    // becomes "4" and reports 4 found speakers.
                    String channelCountString = result.replaceAll("[^0-9]", "");
                    int discoveredChannelCount = Extensions.parseInt(channelCountString, 0);

                    if (listener != null) {
                        listener.onScanFinished(true, discoveredChannelCount);
                    }
                } else {
                    AppLog.d(TAG, "Failed", "");
                    if (listener != null) {
                        listener.onScanFinished(false, 0);
                    }
                }
            }

            @Override
            public void onFailure() {
                AppLog.d(TAG, "Failed", "");
                if (listener != null) {
                    listener.onScanFinished(false, 0);
                }
            }
        }, true);
    }

    /**
     * Sends the command through writeRaw without waiting for or checking a reply.
     */
    public void playTestTone(@NonNull Integer speakerID) {
        // Callers pass 1-based speaker IDs while the command takes 0-based ones, so speakerID 1
        // sends "wisatone 0 19 100".
        Integer internalSpeakerID = speakerID - 1;
        final String cmd = CMD_PLAY_TONE + " " + internalSpeakerID.toString() + " " + TEST_TONE_FREQUENCY_ID.toString() + " 100";
        device.writeRaw(cmd);
    }

    public void playTestTone(@NonNull Integer speakerID, @Nullable final OperationListener listener) {
        Integer internalSpeakerID = speakerID - 1;
        final String cmd = CMD_PLAY_TONE + " " + internalSpeakerID.toString() + " " + TEST_TONE_FREQUENCY_ID.toString() + " 100";
        device.readRaw(cmd, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                // Success means the reply contains "OK" anywhere in its text.
                safeOperationListener(listener).onOperationFinished(result.contains("OK"));
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onOperationFinished(false);
                }
            }
        }, true);
    }

    public void saveConfig(@Nullable final OperationListener listener) {
        device.readRaw(CMD_SAVE_CONFIG, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                safeOperationListener(listener).onOperationFinished(result.contains("OK"));
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onOperationFinished(false);
                }
            }
        }, true);
    }

    public void getSpeakerCount(@Nullable final OperationListener listener) {
        device.readRaw(CMD_SPEAKER_COUNT, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                // Takes the second space-separated token as the count, so a reply "X 3 OK" gives
                // 3; with fewer than two tokens the count stays 0.
                String response[] = result.split(" ");
                int speakerCount = 0;
                if (response.length > 1) {
                    speakerCount = Extensions.parseInt(response[1], 0);
                }

                // channelCount is overwritten even when the reply lacks "OK", and the later
                // retrieval loops take their bounds from it.
                channelCount = speakerCount;

                safeOperationListener(listener).onOperationFinished(result.contains("OK"));
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onOperationFinished(false);
                }
            }
        }, true);
    }

    public void assignSlotToChannel(@NonNull Integer speakerID, int slot, @Nullable final OperationListener listener) {
        // For example, speakerID 2 with SLOT_FR sends "wisaassignslot 1 2"; connections is not
        // updated here and changes only on the next retrieval.
        Integer internalSpeakerID = speakerID - 1;

        String cmd = CMD_ASSIGN_SLOT + " " + internalSpeakerID.toString() + " " + slot;
        device.readRaw(cmd, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                safeOperationListener(listener).onOperationFinished(result.contains("OK"));
            }

            @Override
            public void onFailure() {
                safeOperationListener(listener).onOperationFinished(false);
            }
        }, true);
    }

    public void removeSlotAssignment(@NonNull final Integer speakerID, @Nullable final OperationListener listener) {
        // The ID is sent, and later used as the connections key, exactly as passed, without
        // subtracting 1.
        String cmd = CMD_REMOVE + " " + speakerID.toString();
        device.readRaw(cmd, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                if (result.contains("OK")) {
                    AppLog.d(TAG, "removeSlotAssignment", "Removing connection to channel: " + String.valueOf(speakerID));
                    connections.remove(speakerID);
                    // The count is decremented and clamped at 0, so removing more speakers than
                    // were counted cannot make it negative.
                    channelCount = channelCount - 1;
                    if (channelCount < 0) {
                        channelCount = 0;
                    }
                    safeOperationListener(listener).onOperationFinished(true);
                } else {
                    safeOperationListener(listener).onOperationFinished(false);
                }
            }

            @Override
            public void onFailure() {
                safeOperationListener(listener).onOperationFinished(false);
            }
        }, true);
    }

    /**
     * Runs both steps with the cached channelCount and ignores their success flag, so
     * WISA_CONFIG_LOADED is published even if some reads failed.
     */
    private void retrieveConfiguration() {
        retrieveConfigurationStepOne(new OperationListener() {
            @Override
            public void onOperationFinished(boolean success) {
                configurationAvailable = true;
                setChanged();
                notifyObservers(WISAEvent.WISA_CONFIG_LOADED);
            }
        });
    }

    /**
     * Refreshes the count first because both steps loop up to channelCount; with zero speakers it
     * reports success and leaves the cached maps untouched.
     */
    public void retrieveConfiguration(@Nullable final OperationListener listener) {
        getSpeakerCount(new OperationListener() {
            @Override
            public void onOperationFinished(boolean success) {
                if (channelCount > 0) {
                    retrieveConfigurationStepOne(listener);
                } else {
                    safeOperationListener(listener).onOperationFinished(true);
                }
            }
        });
    }

    private void retrieveConfigurationStepOne(@Nullable final OperationListener listener) {
        // Copies channelCount so the completion test stays fixed. All slot reads are issued at
        // once, and step two starts when the callback for index localChannelCount - 1 fires,
        // whether that read succeeded or failed.
        final int localChannelCount = channelCount;
        connections.clear();
        for (int i = 0; i < localChannelCount; i++) {
            final int channelIndex = i;

            String cmdReadSlot = CMD_GET_SLOT + " " + String.valueOf(i);
            device.readRaw(cmdReadSlot, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
                @Override
                public void onResultReceived(@NonNull String result) {
                    String response[] = result.split(" ");
                    // Takes the third space-separated token as the slot, so tokens "A B 3" store
                    // slot 3 for this channel; a slot of 0 leaves the channel without an entry.
                    if (response.length > 2) {
                        int slot = Extensions.parseInt(response[2], 0);
                        if (slot > 0) {
                            AppLog.d(TAG, "retrieveConfigurationStepOne", "Add connection. Channel: " + channelIndex + " Slot: " + slot);
                            connections.put(channelIndex, slot);
                        }
                    }

                    if (channelIndex >= localChannelCount - 1) {
                        AppLog.d(TAG, "retrieveConfigurationStepOne", "FINISHED");
                        retrieveConfigurationStepTwo(listener);
                    }
                }

                @Override
                public void onFailure() {
                    if (channelIndex >= localChannelCount - 1) {
                        AppLog.d(TAG, "retrieveConfigurationStepOne", "FINISHED");
                        retrieveConfigurationStepTwo(listener);
                    }
                }
            }, true);
        }
    }

    private void retrieveConfigurationStepTwo(@Nullable final OperationListener listener) {
        // Clears the names and requests every channel's name; the callback for the last index
        // alone decides whether the listener receives true or false.
        final int localChannelCount = channelCount;
        channelNames.clear();
        for (int i = 0; i < channelCount; i++) {
            final int channelIndex = i;

            String cmdReadName = CMD_GET_SPEAKER_NAMES + " " + String.valueOf(i);
            device.readRaw(cmdReadName, TIMEOUT_IN_SECONDS, new AlmandoDevice.CommandResultListener() {
                @Override
                public void onResultReceived(@NonNull String result) {
                    if (result.contains("OK")) {
                        String response[] = result.split(" ");
                        if (response.length > 1) {
                            String name = "";
                            int i = 1;
                            // Joins tokens from the second one up to the first "OK", each prefixed
                            // by a space, so the reply "X Front Left OK" stores " Front Left" with
                            // a leading space.
                            while (i < response.length && !response[i].equalsIgnoreCase("OK")) {
                                name = name + " " + response[i];
                                i++;
                            }

                            AppLog.d(TAG, "retrieveConfigurationStepTwo", "Add name: " + name);
                            channelNames.put(channelIndex, name);
                        }
                    }

                    if (channelIndex >= localChannelCount - 1) {
                        AppLog.d(TAG, "retrieveConfigurationStepTwo", "FINISHED");
                        safeOperationListener(listener).onOperationFinished(true);
                    }
                }

                @Override
                public void onFailure() {
                    if (channelIndex >= localChannelCount - 1) {
                        AppLog.d(TAG, "retrieveConfigurationStepTwo", "FINISHED");
                        safeOperationListener(listener).onOperationFinished(false);
                    }
                }
            }, true);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof AlmandoDevice) {
            // Assumes every notification from an AlmandoDevice carries a DeviceStateEvent; any
            // other payload would make this cast throw.
            AlmandoDevice.DeviceStateEvent event = (AlmandoDevice.DeviceStateEvent) data;

            // Automatic loading runs only on DEVICE_READY and only when the flag register reports
            // WISA support.
            if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY) && isWISASupported()) {
                getSpeakerCount(new OperationListener() {
                    @Override
                    public void onOperationFinished(boolean success) {
                        if (channelCount > 0) {
                            retrieveConfiguration();
                        } else {
                            // With no speakers there is nothing to read, so the empty
                            // configuration is published immediately.
                            configurationAvailable =  true;
                            setChanged();
                            notifyObservers(WISAEvent.WISA_CONFIG_LOADED);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lets callbacks call onOperationFinished unconditionally, even when the caller passed no
     * listener.
     */
    @NonNull
    private OperationListener safeOperationListener(@Nullable final OperationListener listener) {
        return listener == null ? stubListener : listener;
    }
}
