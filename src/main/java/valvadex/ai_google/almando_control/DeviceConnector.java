/*
 * Singleton that tracks which Bluetooth audio devices are connected and asks a serial
 * implementation to connect to one of them for an AlmandoDevice. After init, the device list is
 * seeded once from the A2DP profile proxy and then kept current by ACL connect and disconnect
 * broadcasts. connect() either continues at once or waits up to two seconds for that seed list. It
 * then prefers the persisted last address, else the only connected device, else reports ambiguity
 * or no device through the ConnectOperationListener. The inner DeviceConnection receives link
 * state from the implementation, stores successful addresses and forwards outcomes to the
 * listener.
 */
package valvadex.ai_google.almando_control;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import valvadex.ai_google.almando_control.bluetooth.Blue2SerialSerialImplementation;
import valvadex.ai_google.almando_control.bluetooth.BluetoothSerialImplementation;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Persistency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceConnector {

    private static final String TAG = "DeviceConnector";


    private static DeviceConnector deviceConnector;
    private Context context;
    /**
     * Address of the last successful connection, loaded in init under LAST_DEVICE_ADDRESS and
     * rewritten on each success; an empty string means none is stored.
     */
    private String lastDeviceAddress;
    private String supportedDeviceName;

    public void setSupportedDeviceName(String supportedDeviceName) {
        this.supportedDeviceName = supportedDeviceName;
    }

    @NonNull
    public String getSupportedDeviceName() {
        // Never returns null; an unset name yields an empty string.
        if (supportedDeviceName!=null) return supportedDeviceName;
        return "";
    }

    private ConnectOperationListener connectOperationListener;
    /**
     * The single connection in use; it stays null until init, and before then getCurrentEntry
     * hands out a throwaway instance.
     */
    private DeviceConnection currentDeviceConnection = null;


    /**
     * Pairs one serial implementation with the AlmandoDevice built on it and registers itself as
     * that implementation's state listener, so link events reach both the device and the
     * connector's listener.
     */
    private class DeviceConnection implements BluetoothSerialImplementation.BluetoothSerialDeviceStateListener {
        public BluetoothSerialImplementation getImplementation() {
            return implementation;
        }

        @NonNull
        public AlmandoDevice getDevice() {
            return device;
        }

        BluetoothSerialImplementation implementation;
        AlmandoDevice device;

        public DeviceConnection(@NonNull BluetoothSerialImplementation implementation) {
            this.implementation = implementation;
            device = new AlmandoDevice(implementation);
            this.implementation.setDeviceStateListener(this);
        }

        @Override
        public void onBluetoothSerialDeviceConnected() {

            AppLog.d(TAG, "onBluetoothSerialDeviceConnected", "Called");

            // The address is persisted before anything else, so the next automatic connect prefers
            // this device; then the device and the listener are told.
            if (device != null) {
                storeLastSuccessfullConnection(implementation.getBluetoothAddress());
                device.onConnected();
                if (getConnectOperationListener() != null) {
                    getConnectOperationListener().onConnectionSucceeded();
                }
            }
        }

        @Override
        public void onBluetoothSerialDeviceDisconnected() {
            device.onDisconnected();

            AppLog.d(TAG, "onBluetoothSerialDeviceDisconnected", "Called");
        }

        @Override
        public void onBluetoothSerialDeviceConnectionFailed() {

            AppLog.d(TAG, "onBluetoothSerialDeviceConnectionFailed", "Called");

            // A non-null direct address means this attempt was a connect by name or the fallback
            // retry below, so the failure is final: report it and close.
            if (deviceAdressDirectlyConnectingTo != null) {
                if (getConnectOperationListener() != null) {
                    getConnectOperationListener().onConnectionFailed();
                }
                getImplementation().close();
            } else {
                // Otherwise the attempt was automatic, for example to a stored address that no
                // longer answers, so fall back to the connected device list.
                if (connectedDevices.size() > 0) {
                    if (connectedDevices.size() == 1) {
                        AppLog.d(TAG, "onBluetoothSerialDeviceConnectionFailed", "Only one device is active. Connecting ..");
                        // Recording the address marks the retry as direct, so if it fails too the
                        // branch above ends the chain. When continueConnecting had already picked
                        // the only device, this retries that same address once.
                        deviceAdressDirectlyConnectingTo = connectedDevices.get(0).getAddress();
                        getCurrentEntry().getImplementation().connect(connectedDevices.get(0).getAddress());
                    } else {
                        AppLog.d(TAG, "onBluetoothSerialDeviceConnectionFailed", "More then one device is active. Allowing user to select ..");
                        if (getConnectOperationListener() != null) {
                            getConnectOperationListener().onConnectionAmbiguous();
                        }
                    }
                } else {

                    if (getConnectOperationListener() != null) {
                        getConnectOperationListener().onConnectionFailed();
                    }
                    getImplementation().close();
                }

            }
        }
    }



    public ConnectOperationListener getConnectOperationListener() {
        return connectOperationListener;
    }

    public void setConnectOperationListener(ConnectOperationListener connectOperationListener) {
        this.connectOperationListener = connectOperationListener;
    }

    /**
     * Outcomes of a connect attempt: success, no candidate device, failure, or more than one
     * candidate for the user to pick from.
     */
    public interface ConnectOperationListener {
        void onConnectionSucceeded();
        void onConnectionNotPossible();
        void onConnectionFailed();
        void onConnectionAmbiguous();
    }

    /**
     * Keeps connectedDevices current after the initial seed: an ACL connect adds a device, subject
     * to name deduplication, and an ACL disconnect removes one; the other actions do nothing.
     */
    private BroadcastReceiver btDevicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                addDeviceIfNotAdded(device);
                AppLog.w(TAG, "BroadcastReceiver", "Added device: " + device.getName());

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Removal uses BluetoothDevice equality, not the name matching used when adding.
                connectedDevices.remove(device);
                AppLog.w(TAG, "BroadcastReceiver", "Removed device: " + device.getName());
            }

        }
    };


    /**
     * Set once the A2DP proxy has delivered its list; read and written only through the
     * synchronized accessors below.
     */
    private boolean initialDeviceListReceived = false;
    /**
     * Candidate devices, filled both from the A2DP seed and from the ACL broadcasts.
     */
    protected ArrayList<BluetoothDevice> connectedDevices = new ArrayList<>();
    /**
     * With no adapter this does nothing, so the seed never arrives and connect() then depends on
     * its own adapter check.
     */
    private void configureActiveDevicesListCommunication() {

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Only the first A2DP delivery is used; the proxy is closed right after, and
                    // later changes come only from the broadcasts.
                    if (profile == BluetoothProfile.A2DP && !isInitialDeviceListReceived()) {
                        BluetoothA2dp btA2dp = (BluetoothA2dp) proxy;
                        List<BluetoothDevice> a2dpConnectedDevices = btA2dp.getConnectedDevices();
                        if (a2dpConnectedDevices.size() != 0) {
                            for (BluetoothDevice device : a2dpConnectedDevices) {
                                addDeviceIfNotAdded(device);
                                AppLog.w(TAG, "BluetoothProfile.ServiceListener", "Added device: " + device.getName());
                            }
                        }
                        // The flag is set before onInitialDeviceListReceived, so any connect()
                        // from here on continues immediately instead of scheduling the timer.
                        setInitialDeviceListReceived(true);
                        btAdapter.closeProfileProxy(profile, btA2dp);
                        onInitialDeviceListReceived();
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.A2DP) {
                        AppLog.w(TAG, "BluetoothProfile.ServiceListener", "A2DP Service Disconnected");
                    }
                }
            };
            btAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(btDevicesBroadcastReceiver, filter);

        }
    }

    public synchronized boolean isInitialDeviceListReceived() {
        return initialDeviceListReceived;
    }

    public synchronized void setInitialDeviceListReceived(boolean initialDeviceListReceived) {
        this.initialDeviceListReceived = initialDeviceListReceived;
    }


    /**
     * Returns the live list, not a copy, so callers see later broadcast changes.
     */
    public ArrayList<BluetoothDevice> getConnectedDevices() {
        return connectedDevices;
    }

    /**
     * Devices are deduplicated by name. Two devices reporting the same name count as one, and the
     * first one seen is kept; a device whose name is not yet known is always added.
     */
    protected void addDeviceIfNotAdded(BluetoothDevice device) {
        for (BluetoothDevice btDevice : connectedDevices) {
            // A device with a null name never matches, so it is added even if that same device is
            // already listed.
            if (device.getName() != null && device.getName().equals(btDevice.getName())) return;
        }

        connectedDevices.add(device);
    }


    /**
     * Must run before any connect: it builds the serial implementation and the single
     * DeviceConnection, starts list tracking, and loads the stored address, so Persistency must be
     * initialised first.
     */
    public void init(Context context) {

        BluetoothSerialImplementation impl = new Blue2SerialSerialImplementation();
        impl.init(context);

        this.context = context;
        currentDeviceConnection = new DeviceConnection(impl);
        configureActiveDevicesListCommunication();

        lastDeviceAddress = Persistency.getInstance().retrieveString("LAST_DEVICE_ADDRESS", "");



    }

    public static DeviceConnector getInstance() {
        if (deviceConnector == null) {
            deviceConnector = new DeviceConnector();
        }
        return deviceConnector;
    }

    private DeviceConnector() {
    }

    @NonNull
    private DeviceConnection getCurrentEntry() {
        DeviceConnection res;
        if (currentDeviceConnection == null) {
            AppLog.e(TAG, "getCurrentEntry", "Accessing objects before initialization with init()");
            // Before init a new connection is built on every call and never stored, so nothing set
            // on it is kept.
            res = new DeviceConnection(new BluetoothSerialImplementation());
        } else {
            res = currentDeviceConnection;
        }

        return res;
    }


    @NonNull
    public AlmandoDevice getCurrentDevice() {
        return getCurrentEntry().getDevice();
    }


    private void storeLastSuccessfullConnection(String btAddress) {
        lastDeviceAddress = btAddress;
        Persistency.getInstance().storeString("LAST_DEVICE_ADDRESS", btAddress);
    }

    private Timer connectionContinuationTimer = null;

    /**
     * Automatic connect: picks a device from the connected list, waiting for the A2DP seed if it
     * has not arrived yet.
     */
    public void connect() {

        AppLog.d(TAG, "connect", "Called");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {

            // if initial device list has already received then continue ..
            if (isInitialDeviceListReceived()) {
                AppLog.d(TAG, "connect", "List of active devices already received. Proceed to connect");
                continueConnecting();
            } else {

                // ... if not, then waiting 2 sec and if in 2 seconds initial device list isn't received then continue
                AppLog.d(TAG, "connect", "No list of active devices yet. Schedule timer to continue in a while ");
                // Cancelling a pending timer makes repeated calls restart the two-second wait, so
                // the connect continues only once.
                if (connectionContinuationTimer != null) {
                    connectionContinuationTimer.cancel();
                }
                connectionContinuationTimer = new Timer();
                connectionContinuationTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                AppLog.d(TAG, "connect", "Timer fired (no active devices). Continue with connect");
                                // No longer pending, so a device list that arrives later does not
                                // continue a second time.
                                stopContinuationTimer();
                                // This runs on the Timer's own thread, so listener calls made by
                                // continueConnecting from here arrive off the main thread.
                                continueConnecting();
                            }
                        },
                        2000
                );
            }
        } else {
            AppLog.e(TAG, "connect", "BLUETOOTH not supported. Possibly running in Emulator");

            if (getConnectOperationListener() != null) {
                // Without an adapter the failure is posted to the main looper, so the listener
                // runs on the main thread whichever thread called connect.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getConnectOperationListener().onConnectionFailed();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }

    }

    /**
     * Set for a direct connect, by name or by the single-device fallback, and cleared by
     * continueConnecting; the failure handler reads it to decide between retrying and giving up.
     */
    private String deviceAdressDirectlyConnectingTo = null;
    /**
     * Uses the first bonded device whose name matches exactly. If none matches or there is no
     * adapter, nothing is attempted and the listener is not called.
     */
    public void connect(@NonNull String deviceName) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (deviceName.equals(device.getName())) {
                    String address = device.getAddress();
                    deviceAdressDirectlyConnectingTo = address;
                    if (getCurrentEntry().getImplementation()!=null) {
                        getCurrentEntry().getImplementation().connect(address);
                    }
                    return;
                }
            }
        }
    }

    private void stopContinuationTimer() {
        if (connectionContinuationTimer != null) {
            connectionContinuationTimer.cancel();
            connectionContinuationTimer = null;
        }
    }


    /**
     * Continues only when a timer is pending; if connect() was not called, the seed list is simply
     * kept for later.
     */
    private void onInitialDeviceListReceived() {
        AppLog.d(TAG, "onInitialDeviceListReceived", "Called");

        if (connectionContinuationTimer != null) {
            stopContinuationTimer();
            continueConnecting();
        }
    }

    /**
     * Order: the stored address if it is among the connected devices, else the only connected
     * device, else ambiguous with two or more, else not possible with none. Example: list [A, B]
     * with B stored connects to B; with C stored it reports onConnectionAmbiguous.
     */
    private void continueConnecting() {

        AppLog.d(TAG, "continueConnecting", "Called");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            // Clearing the direct address marks what follows as automatic, so a failure triggers
            // the list fallback in DeviceConnection.
            deviceAdressDirectlyConnectingTo = null;




            if (lastDeviceAddress != null && lastDeviceAddress.length() > 0) {
                AppLog.d(TAG, "continueConnecting", "Detected stored device address: " + lastDeviceAddress);
                for (BluetoothDevice device : connectedDevices) {
                    if (device.getAddress().equals(lastDeviceAddress)) {
                        AppLog.d(TAG, "continueConnecting", "Last used device is active! Connecting ..");
                        getCurrentEntry().getImplementation().connect(lastDeviceAddress);
                        return;
                    }
                }

            }


            if (connectedDevices.size() > 0) {
                if (connectedDevices.size() == 1) {
                    AppLog.d(TAG, "continueConnecting", "Only one device is active. Connecting ..");
                    getCurrentEntry().getImplementation().connect(connectedDevices.get(0).getAddress());
                } else {
                    AppLog.d(TAG, "continueConnecting", "More then one device is active. Allowing user to select ..");
                    if (getConnectOperationListener() != null) {
                        getConnectOperationListener().onConnectionAmbiguous();
                    }
                }
            } else {
                AppLog.w(TAG, "continueConnecting", "No suitable devices at all ..");
                if (getConnectOperationListener() != null) {
                    getConnectOperationListener().onConnectionNotPossible();
                }

            }


        }
    }

    /**
     * Reconnects to the address the implementation reports, skipping the device choice that
     * connect() makes.
     */
    public void reconnect() {
        if (getCurrentEntry().getImplementation()!=null) {
            getCurrentEntry().getImplementation().connect(getCurrentEntry().getImplementation().getBluetoothAddress());
        }
    }


    /**
     * Both stop and shutdown only close the serial implementation.
     */
    public void stop() {
        getCurrentEntry().getImplementation().close();
    }

    public void shutdown() {
        getCurrentEntry().getImplementation().close();
    }


    /**
     * Supported means a default adapter exists; enabled also requires that adapter to be switched
     * on.
     */
    public boolean isBluetoothSupported() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        if (isBluetoothSupported()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }

        return false;
    }
}
