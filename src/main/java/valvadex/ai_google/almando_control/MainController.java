/*
 * Connects the app to one audio device and mirrors that device's state on an attached view. App
 * lifecycle hooks and user choices start a connect through the DeviceConnector singleton. Before
 * each attempt the controller registers itself as an observer of the current device and as the
 * connect-operation listener. The connect outcome then comes back through the onConnection
 * methods, and later device state events come back through update. The flags demoMode, fwAvailable
 * and connectionLost are pushed to the view by declareDemoMode and declareConnectionLoss. Until
 * attachView is called, every view call goes to an empty DummyMainView.
 */
package valvadex.ai_google.almando_control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.FirmwareUpdater;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.LocalMessenger;
import valvadex.ai_google.almando_control.services.PresentationService;
import valvadex.ai_google.almando_control.ui.SpeakerPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@SuppressWarnings("FieldCanBeLocal")
public class MainController implements Observer, DeviceConnector.ConnectOperationListener {

    private static final String TAG = "MainController";

    public interface ReconnectListener {
        void onConnectionSucceeded();
        void onConnectionFailed();
    }

    public enum MODE {
        CONTROL,
        SETTINGS,
        SPEAKERS,
        INPUTS,
        FIRMWARE
    }

    /**
     * Lazily created single instance; the private constructor means getInstance is the only way to
     * obtain a controller.
     */
    private static MainController self;

    /**
     * Set by attachView; while it is null, getView returns an empty DummyMainView instead.
     */
    private MainView view;

    /**
     * Starts as CONTROL; setActiveMode also switches the speaker indicator on only for SPEAKERS.
     */
    private MODE activeMode = MODE.CONTROL;


    /**
     * Registered in the constructor for speaker-selected events only.
     */
    LocalMessenger messenger = new LocalMessenger();

    /**
     * Optional; when set, it is told the connect result before the view is updated.
     */
    private ReconnectListener reconnectListener = null;

    public void setReconnectListener(ReconnectListener listener) {
        this.reconnectListener = listener;
    }

    /**
     * True after a Bluetooth problem, a failed connect or an empty device choice; cleared on
     * successful connect, connection loss or DEVICE_READY.
     */
    private boolean demoMode = false;
    /**
     * Becomes true only when checkFWUpdateAvailable finds newer firmware; demo mode, connection
     * loss and DEVICE_READY reset it.
     */
    private boolean fwAvailable = false;
    /**
     * Set by declareConnectionLoss and cleared only when the device reports DEVICE_READY; it keeps
     * the connection-lost alert from repeating.
     */
    private boolean connectionLost = false;

    public boolean isDemoMode() {
        return demoMode;
    }

    public boolean isFwAvailable() {
        return fwAvailable;
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    public static MainController getInstance() {
        if (self == null)
            self = new MainController();
        return self;
    }

    public MODE getActiveMode() {
        return activeMode;
    }

    public void setActiveMode(MODE mode) {
        activeMode = mode;
        if (activeMode != MODE.SPEAKERS) {
            getView().updateActiveSpeaker(false);
        } else {
            getView().updateActiveSpeaker(true);
        }
    }

    private MainController() {
        // Speaker selections made elsewhere arrive here as local messages; a named selection
        // updates the shown speaker name and activates the speaker indicator.
        messenger.setListener(new LocalMessenger.LocalMessengerListener() {
            @Override
            public void onLocalMessageReceived(String event, Intent intent)
            {
                // Messages without a speaker name extra are ignored.
                if (event.equalsIgnoreCase(LocalMessenger.EVENT_SPEAKER_SELECTED))
                {
                    String speakerName = intent.getStringExtra(SpeakerPresenter.EXTRA_SPEAKER_NAME);
                    if (speakerName != null) {
                        getView().updateActiveSpeakerName(speakerName);
                        getView().updateActiveSpeaker(true);
                    }
                }
            }
        });
        messenger.register(LocalMessenger.EVENT_SPEAKER_SELECTED);
    }

    public void onAppStart() {
        AppLog.d(TAG, "onAppStart", "Called");
    }

    /**
     * Checks run in this order: Bluetooth support, then Bluetooth enabled, then device connected.
     * A missing support or a disabled adapter hides progress, shows the matching alert and enters
     * demo mode. An unconnected device starts a visible connect.
     */
    public void onAppBecameActive() {
        if (DeviceConnector.getInstance().isBluetoothSupported()) {
            if (DeviceConnector.getInstance().isBluetoothEnabled()) {
                if (!DeviceConnector.getInstance().getCurrentDevice().isConnected()) {
                    connect(false);
                } else {
                    // device is already connected, but its firmware lacks runtime control
                    if (!DeviceConnector.getInstance().getCurrentDevice().isAdvancedProtocolSupported()) {
                        getView().openFirmwareView();
                    }
                }
            } else {
                getView().hideProgress();
                getView().showBluetoothDisabledAlert();
                declareDemoMode(true);
            }
        } else {
            getView().hideProgress();
            getView().showNoBluetoothAlert();
            declareDemoMode(true);
        }
    }

    public void connect(boolean silent)
    {
        // Does nothing if the device is already connected. The observer and listener are
        // registered before connect() so the results of this attempt reach this controller. A
        // silent call skips the progress indicator.
        if (!DeviceConnector.getInstance().getCurrentDevice().isConnected()) {
            if (!silent) {
                getView().showProgress();
            }
            DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
            DeviceConnector.getInstance().setConnectOperationListener(this);
            // only devices named "Almando" are supported
            DeviceConnector.getInstance().setSupportedDeviceName(Configuration.SUPPORTED_DEVICE_NAME);
            DeviceConnector.getInstance().connect();
            // Resets the status bar to the neutral color; DEVICE_CHANGED tints it again once a
            // source is active.
            getView().setStatusBarColorFromRes(R.color.mainDark);
        }
    }

    public void connect(@NonNull String identifier, boolean silent)
    {
        if (!DeviceConnector.getInstance().getCurrentDevice().isConnected()) {
            if (!silent) {
                getView().showProgress();
            }
            DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
            DeviceConnector.getInstance().setConnectOperationListener(this);
            DeviceConnector.getInstance().connect(identifier);
            getView().setStatusBarColorFromRes(R.color.mainDark);
        }
    }

    public void reconnect(boolean silent)
    {
        if (!DeviceConnector.getInstance().getCurrentDevice().isConnected()) {
            if (!silent) {
                getView().showProgress();
            }
            DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
            DeviceConnector.getInstance().setConnectOperationListener(this);
            DeviceConnector.getInstance().reconnect();
        }
    }


    private void initiateDeviceSelection()
    {
        ArrayList<String> deviceNameList = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                deviceNameList.add(device.getName());
            }
        }

        getView().showDeviceSelector(deviceNameList);
    }

    @Override
    public void update(Observable observable, Object event)
    {
        // Only AlmandoDevice notifications are handled, and their event must be an
        // AlmandoDevice.DeviceStateEvent because it is cast without a check.
        if (observable instanceof AlmandoDevice)
        {
            if (((AlmandoDevice.DeviceStateEvent)event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED))
            {
                AlmandoDevice device = DeviceConnector.getInstance().getCurrentDevice();
                InputSource src =device.getCurrentInputSource();

                // tint the status bar according to the active source
                if (src != null)
                    getView().setStatusBarColor(PresentationService.getInstance().globalTintColor());
                else
                    getView().setStatusBarColorFromRes(R.color.mainDark);

                // Refreshes the menu and the source indicator after every device change, including
                // when no source is active (src null).
                getView().updateMenuState();

                getView().updateActiveSourceIndicator(src);
            }
            if (((AlmandoDevice.DeviceStateEvent)event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED)) {

                AlmandoDevice device = DeviceConnector.getInstance().getCurrentDevice();

                getView().setStatusBarColorFromRes(R.color.mainDark);

                // The alert appears only on the first loss (connectionLost still false) and not
                // while a firmware update runs; declareConnectionLoss then sets the flag, so later
                // disconnect events stay silent.
                if (!connectionLost && !device.isBeingUpdated())
                    getView().showConnectionLostAlert();

                declareConnectionLoss();
            }
            if (((AlmandoDevice.DeviceStateEvent)event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_FAILED)) {
                getView().setStatusBarColorFromRes(R.color.mainDark);

                AlmandoDevice device = DeviceConnector.getInstance().getCurrentDevice();
                // Failure during a firmware update gets its own message; other failures only enter
                // the connection-loss state.
                if (device.isBeingUpdated())
                    getView().showCommunicationFailed();

                declareConnectionLoss();
            }

            if (((AlmandoDevice.DeviceStateEvent)event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                // A ready device clears all three flags before the firmware check, so a stale
                // fwAvailable cannot survive a reconnect.
                fwAvailable = false;
                connectionLost = false;
                demoMode = false;
                AlmandoDevice device = DeviceConnector.getInstance().getCurrentDevice();
                InputSource src = device.getCurrentInputSource();
                getView().updateActiveSourceIndicator(src);

                if (!DeviceConnector.getInstance().getCurrentDevice().isAdvancedProtocolSupported()) {
                    // old firmware which cannot receive runtime commands
                    getView().showForceUpdateAlert();

                } else {
                    // supports runtime commands, but maybe a newer firmware version
                    // is available?
                    checkFWUpdateAvailable();
                }
            }
        }
    }

    public void checkFWUpdateAvailable() {
        // Works in two asynchronous steps: it first requests update info for the device type, then
        // fetches the device's own version numbers. The flag is only ever set to true here. A null
        // updateInfo, an empty version map or no newer firmware leaves the flag and the view
        // unchanged.
        DownloadManager.getInstance().requestUpdateInfo(
                DeviceConnector.getInstance().getCurrentDevice().getDeviceType(),
                new DownloadManager.UpdateInfoReceiver() {

                    @Override
                    public void onReceived(@Nullable final DownloadManager.UpdateInfo updateInfo) {
                        if (updateInfo != null) {

                            DeviceConnector.getInstance().getCurrentDevice().fetchVersionInfo(new AlmandoDevice.VersionInfoListener() {

                                @Override
                                public void onVersionInfoReceived(@NonNull HashMap<String, Integer> info) {

                                    // The DECODER and MULTIPLAY entries of the device's version
                                    // map are compared against the update info by FirmwareUpdater.
                                    if (info.size() > 0 && FirmwareUpdater.isNewFirmwareAvailable(
                                                    DeviceConnector.getInstance().getCurrentDevice().getDeviceType(),
                                                    updateInfo, info.get("DECODER"), info.get("MULTIPLAY"))) {
                                        getView().updateFirmwareFlag(true);
                                        fwAvailable = true;
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    // receives the selected device name, or null if none was selected
    public void onDeviceSelected(@Nullable String name) {
        // A null name means the user picked nothing, so the app falls back to demo mode; otherwise
        // it starts a visible connect to that name.
        if (name == null) {
            declareDemoMode(true);
        } else {
            connect(name, false);
        }
    }

    private void declareDemoMode(boolean needsDemoMode) {
        // The view is updated before the field. Entering demo mode also clears the firmware flag,
        // but leaving it keeps fwAvailable as it is.
        getView().updateDemoMode(needsDemoMode);
        demoMode = needsDemoMode;
        if (demoMode) {
            fwAvailable = false;
            getView().updateFirmwareFlag(false);
        }
    }

    private void declareConnectionLoss() {
        // Turns demo mode and the firmware flag off and connection loss on, then pushes all three
        // states to the view.
        demoMode = false;
        fwAvailable = false;
        connectionLost = true;
        getView().updateDemoMode(false);
        getView().updateFirmwareFlag(false);
        getView().updateConnectionLossMode(true);
    }

    @Override
    public void onConnectionSucceeded()
    {
        // The listener is notified first, then progress is hidden and demo mode is left.
        if (reconnectListener != null)
            reconnectListener.onConnectionSucceeded();
        getView().hideProgress();
        declareDemoMode(false);

    }

    @Override
    public void onConnectionFailed()
    {
        // Notifies the listener, then shows the failure alert and enters demo mode.
        if (reconnectListener != null)
            reconnectListener.onConnectionFailed();
        getView().hideProgress();
        getView().showConnectionFailedAlert();
        declareDemoMode(true);
    }

    @Override
    public void onConnectionAmbiguous()
    {
        // Several candidate devices matched, so the user must choose among the bonded devices; the
        // reconnect listener is not notified in this case.
        getView().hideProgress();
        initiateDeviceSelection();

    }

    @Override
    public void onConnectionNotPossible()
    {
        // Same view handling as onConnectionFailed, but the reconnect listener is not told.
        AppLog.d(TAG, "onConnectionNotPossible", "Called");
        getView().hideProgress();
        getView().showConnectionFailedAlert();
        declareDemoMode(true);
    }


    public void openFirmwareView() {
        getView().openFirmwareView();
    }

    public void onAppShutdown() {
        DeviceConnector.getInstance().shutdown();
    }

    /**
     * Replaces any previously attached view; all later getView calls use this one.
     */
    public void attachView(@NonNull MainView view) {
        this.view = view;
    }


    @NonNull
    private MainView getView()
    {
        if (view != null) {
            return view;
        } else {
            AppLog.e(TAG, "getView", "Fake View requested! Check the code");
            return new DummyMainView();
        }
    }

    /**
     * Implements every MainView method with an empty body.
     */
    private class DummyMainView implements MainView {

        @Override
        public void showProgress() {

        }

        @Override
        public void hideProgress() {

        }

        @Override
        public void showBluetoothDisabledAlert() {

        }

        @Override
        public void updateDemoMode(boolean how) {

        }

        @Override
        public void updateFirmwareFlag(boolean how) {

        }

        @Override
        public void updateActiveSpeaker(boolean how) {

        }

        @Override
        public void updateActiveSourceIndicator(@Nullable InputSource src) {

        }

        @Override
        public void updateActiveSpeakerName(String name) {

        }

        @Override
        public void showBottomMenu(boolean enabled) {

        }

        @Override
        public void updateMenuState() {

        }

        @Override
        public void showNoBluetoothAlert() {

        }

        @Override
        public void showConnectionFailedAlert() {

        }

        @Override
        public void showNotSupportedAlert() {

        }

        @Override
        public void showForceUpdateAlert() {

        }

        @Override
        public void showDeviceSelector(@NonNull ArrayList<String> fullDeviceList) {

        }

        @Override
        public void openFirmwareView() {

        }

        @Override
        public void setStatusBarColorFromRes(@ColorRes int colorId) {

        }

        @Override
        public void setStatusBarColor(@ColorInt int color) {

        }

        @Override
        public void showConnectionLostAlert() {

        }

        @Override
        public void showCommunicationFailed() {

        }

        @Override
        public void updateConnectionLossMode(boolean how) {

        }

    }
}
