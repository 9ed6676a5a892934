/*
 * Runs the firmware-update screen's logic: it gathers the installed and offered firmware versions,
 * drives a chain of per-module updates, and reports progress and results to a FirmwareView.
 * onStart reads versions from the device data or fetches them, and asks DownloadManager for the
 * newest versions and links. Each async callback stores what it got and posts view.present() to
 * the main looper. executeUpdate builds the module list and starts updateNextModule at step 0.
 * Each step's listener advances to the next step on SUCCESS, waiting for a reconnect when a full
 * reset was requested. The updateInProgress flag gates listener output, abort and continuation.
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
import valvadex.ai_google.almando_control.device.FirmwareUpdater;
import valvadex.ai_google.almando_control.services.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes the current device as a java.util.Observer, registered in the constructor and onStart
 * and removed in onStop.
 */
public class FirmwarePresenter implements Observer {

    private static final String TAG = "FirmwarePresenter";


    private FirmwareView view;

    /**
     * Ordered modules of the current run; step indexes and the progress total both refer to this
     * list, so it is rebuilt only when a run starts.
     */
    private ArrayList<FirmwareUpdater.UpdateModule> updateModules = new ArrayList<>();

    /**
     * Installed versions; they stay null until read from device data or delivered by
     * fetchVersionInfo.
     */
    private Integer decoderVersion;
    /**
     * Offered versions, set only when requestUpdateInFo returns a non-null UpdateInfo.
     */
    private Integer decoderVersionNew;
    private Integer multiVersion;
    private Integer multiVersionNew;

    /**
     * Download links from the same UpdateInfo, passed to the updater factories; null until that
     * arrives.
     */
    private String decoderFWUrl;
    private String multiplayFWUrl;

    /**
     * True from the start of a run until success, failure, abort or a failed reconnect; mirrored
     * to the device by setUpdateInProgress.
     */
    boolean updateInProgress;

    /**
     * Updater of the step now running; kept so abort can cancel it, and read in the SUCCESS branch
     * for its full-reset setting.
     */
    FirmwareUpdater currentUpdater;

    public FirmwarePresenter(@NonNull FirmwareView view) {
        this.view = view;
        // java.util.Observable does not add the same observer twice, so the second addObserver in
        // onStart leaves one registration.
        getDevice().addObserver(this);
    }


    @NonNull
    public AlmandoDevice getDevice() {
        // Looked up on every call, so the presenter always works on whichever device the connector
        // holds at that moment.
        return DeviceConnector.getInstance().getCurrentDevice();
    }


    public void onStart() {
        getDevice().addObserver(this);

        // Both cached values must be present to skip the fetch; if either is missing, both come
        // from fetchVersionInfo.
        if (getDevice().getDeviceData().isValueAvailable(Configuration.KEY_FW_VERSION) && getDevice().getDeviceData().isValueAvailable(Configuration.KEY_FW_VERSION_MULTIPLAY)) {
            decoderVersion = getDevice().getDeviceData().getNumberValue(Configuration.KEY_FW_VERSION);
            multiVersion = getDevice().getDeviceData().getNumberValue(Configuration.KEY_FW_VERSION_MULTIPLAY);
        } else {
            getDevice().fetchVersionInfo(new AlmandoDevice.VersionInfoListener() {
                @Override
                public void onVersionInfoReceived(@NonNull HashMap<String, Integer> versions) {
                    // A missing key yields null from the map, which leaves that version unknown.
                    decoderVersion = versions.get("DECODER");
                    multiVersion = versions.get("MULTIPLAY");
                    // Posting to the main looper lets this callback run on any thread while the
                    // view is touched only on the UI thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            view.present();
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            });
        }

        // Runs in parallel with the version fetch; each callback re-presents on its own, so the
        // view may be drawn up to three times with growing data.
        DownloadManager.getInstance().requestUpdateInfo(getDevice().getDeviceType(), new DownloadManager.UpdateInfoReceiver() {
            @Override
            public void onReceived(@Nullable DownloadManager.UpdateInfo updateInfo) {

                // A null result keeps any earlier offered versions and links but still triggers a
                // redraw.
                if (updateInfo != null) {
                    decoderVersionNew = updateInfo.fwVersion;
                    multiVersionNew = updateInfo.mpVersion;
                    decoderFWUrl = updateInfo.fwLink;
                    multiplayFWUrl = updateInfo.mpLink;
                }

                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        view.present();
                    }
                };

                mainHandler.post(myRunnable);
            }
        });
        // Draws at once with whatever is already known; values fetched later arrive through the
        // posted present() calls.
        this.view.present();
    }


    public void onStop() {
        // Removes the observer from the device current now, which may differ from the one
        // registered on if the connector switched devices.
        getDevice().deleteObserver(this);
    }


    @Nullable
    public Integer getDecoderVersion() {
        return decoderVersion;
    }

    @Nullable
    public Integer getMultiplayVersion() {
        return multiVersion;
    }

    @Nullable
    public Integer getDecoderVersionNew() {
        return decoderVersionNew;
    }

    @Nullable
    public Integer getMultiVersionNew() {
        return multiVersionNew;
    }


    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /**
     * Every change is also sent to the device with setBeingUpdated, so both sides agree whether a
     * run is active.
     */
    public void setUpdateInProgress(boolean updateInProgress) {
        this.updateInProgress = updateInProgress;
        getDevice().setBeingUpdated(updateInProgress);
    }


    /**
     * Ignored while a run is active, so a second tap cannot start a parallel chain.
     */
    public void executeUpdate() {

        if (!isUpdateInProgress()) {
            // The list is derived from the device type and the four versions; unknown (null)
            // versions are passed as they are.
            updateModules = FirmwareUpdater.buildModuleList(getDevice().getDeviceType(), decoderVersion, decoderVersionNew, multiVersion, multiVersionNew);
            if (updateModules.size() == 0) {
                view.showMessage(FirmwareView.ProcessResult.NOT_NEEDED);
            } else {
                AppLog.d(TAG, "executeUpdate", "Module count: " + updateModules.size());
                setUpdateInProgress(true);
                // Starts at step 0 with no elapsed weight; later steps are chained from the
                // listener.
                updateNextModule(0, 0);
            }
        }
    }


    /**
     * Runs one step and, through its listener, schedules the next; the index selects the module
     * and the accumulator holds the summed weights of finished steps for the overall percentage.
     */
    private void updateNextModule(final Integer currentUpdateStepIndex, final Integer progressTimeAccumulator) {
        AppLog.d(TAG, "updateNextModule", "Current index: " + currentUpdateStepIndex);

        FirmwareUpdater.UpdateModule currentStep;
        // An index past the end is treated like an INVALID entry, which ends the run with
        // CANCELLED further down.
        if (currentUpdateStepIndex < updateModules.size())
            currentStep = updateModules.get(currentUpdateStepIndex);
        else currentStep = FirmwareUpdater.UpdateModule.INVALID;
        if (currentStep != FirmwareUpdater.UpdateModule.INVALID) {
            currentUpdater = updaterForModule(currentStep);
            // updaterForModule returns null for any module other than DECODER or MULTIPLAY; that
            // case only writes a log entry.
            if (currentUpdater != null) {

                // The decoder step and the last step ask for a full device reset; for any other
                // step the updater keeps its own setting.
                if (currentStep == FirmwareUpdater.UpdateModule.DECODER || currentUpdateStepIndex == updateModules.size() - 1) {
                    currentUpdater.setExecuteFullReset(true);
                }
                // In demo mode the updater runs in simulation mode.
                currentUpdater.setSimulationMode(MainController.getInstance().isDemoMode());
                // Final copy so the anonymous listener can read the module of this step.
                final FirmwareUpdater.UpdateModule module = currentStep;
                currentUpdater.setListener(new FirmwareUpdater.FirmwareUpdateListener() {
                    @Override
                    public void onUpdateStatusChanged(UpdateStatus status, Integer progressPercentage) {
                        // Once the flag is cleared, by abort or an earlier failure, late progress
                        // and success events from this updater are ignored.
                        if (isUpdateInProgress()) {
                            switch (status) {
                                case DOWNLOADING:
                                    // Overall percentage from finished weight plus this step's
                                    // share; with DECODER then MULTIPLAY (total 180480) and the
                                    // decoder at 50 %, 61504 / 180480 gives 34.
                                    view.showProgress(FirmwareView.ProgressStatus.DOWNLOADING, relativeProgress(progressTimeAccumulator, relativeTimeForUpdateStep(module), progressPercentage, totalTimeForSteps(updateModules)), module, currentUpdateStepIndex, updateModules.size());
                                    break;
                                case SENDING:
                                    view.showProgress(FirmwareView.ProgressStatus.SENDING, relativeProgress(progressTimeAccumulator, relativeTimeForUpdateStep(module), progressPercentage, totalTimeForSteps(updateModules)), module, currentUpdateStepIndex, updateModules.size());
                                    break;
                                case INSTALLING:
                                    // Installing counts the step as fully done, so the bar shows
                                    // the end of this step's share.
                                    view.showProgress(FirmwareView.ProgressStatus.INSTALLING, relativeProgress(progressTimeAccumulator, relativeTimeForUpdateStep(module), 100, totalTimeForSteps(updateModules)), module, currentUpdateStepIndex, updateModules.size());
                                    break;
                                case SUCCESS:
                                    // Only the last step ends the run with SUCCESS; earlier steps
                                    // fall through to continuation.
                                    if (currentUpdateStepIndex == updateModules.size() - 1) {
                                        view.hideProgress();
                                        view.showMessage(FirmwareView.ProcessResult.SUCCESS);
                                        setUpdateInProgress(false);

                                        // Lets the controller refresh its firmware indicator now
                                        // that versions have changed.
                                        MainController.getInstance().checkFWUpdateAvailable(); //Updating firmware version indicator

                                    } else {

                                        // A step with full reset drops the connection, so the next
                                        // step waits for the reconnect; otherwise it follows at
                                        // once.
                                        if (currentUpdater.isExecuteFullReset()) {
                                            AppLog.d(TAG, "updateNextModule", "Waiting for reconnect");
                                            MainController.getInstance().setReconnectListener(new MainController.ReconnectListener() {
                                                @Override
                                                public void onConnectionSucceeded() {
                                                    // The listener removes itself so it fires only for
                                                    // this reconnect.
                                                    MainController.getInstance().setReconnectListener(null);
                                                    final Handler handler = new Handler();

                                                    // Waits five seconds after reconnecting before the
                                                    // next step, which gets the accumulator plus this
                                                    // module's weight.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AppLog.d(TAG, "updateNextModule", "Continue with next step after reconnect");
                                                            // An abort while waiting ends the process here.
                                                            if (isUpdateInProgress())
                                                                updateNextModule(currentUpdateStepIndex + 1, progressTimeAccumulator + relativeTimeForUpdateStep(module));
                                                        }
                                                    }, 5 * 1000);
                                                }

                                                @Override
                                                public void onConnectionFailed() {
                                                    // A failed reconnect ends the run with
                                                    // INSTALLING_FAILED.
                                                    AppLog.e(TAG, "updateNextModule", "FAILED TO RECONNECT");
                                                    MainController.getInstance().setReconnectListener(null);
                                                    // new Handler() binds to the looper of the thread
                                                    // running this callback, so the view calls run on
                                                    // that thread's queue.
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.hideProgress();
                                                            view.showMessage(FirmwareView.ProcessResult.INSTALLING_FAILED);
                                                            setUpdateInProgress(false);

                                                        }
                                                    });

                                                }
                                            });
                                            // Starts the reconnect only after the listener is in
                                            // place, so its outcome cannot be missed.
                                            MainController.getInstance().reconnect(true);
                                        } else {
                                            AppLog.d(TAG, "updateNextModule", "Continue with next step immediately");
                                            // Recursion here runs the next step on the current
                                            // callback's thread.
                                            updateNextModule(currentUpdateStepIndex + 1, progressTimeAccumulator + relativeTimeForUpdateStep(module));
                                        }
                                    }
                                    break;
                                case INSTALLING_FAILED:
                                    view.hideProgress();
                                    view.showMessage(FirmwareView.ProcessResult.INSTALLING_FAILED);
                                    break;
                                case SENDING_FAILED:
                                    view.hideProgress();
                                    view.showMessage(FirmwareView.ProcessResult.SENDING_FAILED);
                                    break;
                                case DOWNLOAD_FAILED:
                                    view.hideProgress();
                                    view.showMessage(FirmwareView.ProcessResult.DOWNLOAD_FAILED);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Outside the in-progress check, so any failed status clears the flag even
                        // when the run was already stopped.
                        if (status == UpdateStatus.DOWNLOAD_FAILED || status == UpdateStatus.INSTALLING_FAILED || status == UpdateStatus.SENDING_FAILED) {
                            setUpdateInProgress(false);
                        }

                    }
                });
                currentUpdater.startUpdate();
            } else {
                AppLog.e(TAG, "updateNextModule", "Unknown module");
            }
        } else {
            setUpdateInProgress(false);
            this.view.hideProgress();
            this.view.showMessage(FirmwareView.ProcessResult.CANCELLED);

        }
    }

    /**
     * Fixed weight for each module; any other module than DECODER gets the smaller weight.
     */
    private Integer relativeTimeForUpdateStep(FirmwareUpdater.UpdateModule step) {
        return step == FirmwareUpdater.UpdateModule.DECODER ? 123008 : 57472; //NOTE: Fixed weight per module, independent of the actual firmware size
    }

    /**
     * Sum of the weights of all modules in the run; with DECODER and MULTIPLAY it is 123008 +
     * 57472 = 180480.
     */
    private Integer totalTimeForSteps(ArrayList<FirmwareUpdater.UpdateModule> steps) {
        Integer sum = 0;
        for (FirmwareUpdater.UpdateModule step : steps) {
            sum += relativeTimeForUpdateStep(step);
        }
        return sum;
    }

    /**
     * Percent of the whole run: the step's weight times its percentage, plus the elapsed weight,
     * over the total. With MULTIPLAY at 50 % after DECODER, 57472 × 50 / 100 = 28736, plus 123008
     * gives 151744, and 151744 / 180480 × 100 truncates to 84.
     */
    private Integer relativeProgress(Integer elapsedTime, Integer currentTimeSegmentTotal, Integer currentSegmentProgress, Integer totalTime) {
        Integer realCurrentTime = (int) ((double) currentTimeSegmentTotal * currentSegmentProgress / 100.00);
        Integer totalRealProgress = elapsedTime + realCurrentTime;
        // The cast truncates toward zero; an empty list would make totalTime 0.
        Integer totalProgress = (int) ((double) totalRealProgress / totalTime * 100);
        return totalProgress;
    }


    @Nullable
    private FirmwareUpdater updaterForModule(FirmwareUpdater.UpdateModule step) {
        FirmwareUpdater updater = null;
        switch (step) {
            case DECODER:
                updater = FirmwareUpdater.createDecoderUpdater(getDevice(), decoderFWUrl);
                break;
            case MULTIPLAY:
                updater = FirmwareUpdater.createMultiplayUpdater(getDevice(), multiplayFWUrl);
                break;
        }

        return updater;
    }

    /**
     * Acts only while a run is active and a step has been started; clearing the flag stops
     * listener output and the delayed continuation after a reconnect.
     */
    public void abort() {

        if (currentUpdater != null && isUpdateInProgress()) {
            // Asks the running updater to cancel; its later events are filtered by the cleared
            // flag.
            currentUpdater.setCancel(true);
            setUpdateInProgress(false);
            this.view.hideProgress();
            this.view.showMessage(FirmwareView.ProcessResult.CANCELLED);
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        if (o instanceof AlmandoDevice) {
            AlmandoDevice.DeviceStateEvent event = (AlmandoDevice.DeviceStateEvent) arg;
            if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_DISCONNECTED)) {
            }
            if (event.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CONNECTED)) {
                if (isUpdateInProgress()) {
                }
            }
        }
    }
}
