package valvadex.ai_google.almando_control.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.WISAController;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.TransitionalState;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the speaker setup screen: scanning, assigning channels to slots, saving and
 * disconnecting. It calls present() on the view after each state change.
 */
public class WirelessSpeakersPresenter {

    private WirelessSpeakersView view;

    private static final String TAG = "WirelessSpeakersPresenter";

    public WirelessSpeakersPresenter(@NonNull WirelessSpeakersView view){
        this.view = view;
    }

    //Presenter's state
    private WirelessSpeakersModel model = new WirelessSpeakersModel();

    /**
     * Model index of the chosen channel; 0 means none is selected.
     */
    private int selectedChannel = 0;

    /*
    Mode determines reaction to user's inputs.
    In SCAN mode, a scan can be started and slots can be assigned to the selected channel.
    In MODIFY mode, starting a scan asks the user for a rescan first.
     */
    private TransitionalState<OperationMode> mode = new TransitionalState<>(OperationMode.SCAN);

    private TransitionalState<ScanState> scanState = new TransitionalState<>(ScanState.NOT_STARTED);

    private AtomicBoolean isPlayingTestTone = new AtomicBoolean(false);

    /**
     * Non-null while a slot assignment awaits the device reply; nothingInProgress() blocks input
     * meanwhile.
     */
    private ConnectionPair assignmentBeingProcessed = null;

    public int getSelectedChannel() {
        return selectedChannel;
    }

    @NonNull
    public TransitionalState<OperationMode> getMode() {
        return mode;
    }

    @NonNull
    public TransitionalState<ScanState> getScanState() {
        return scanState;
    }

    public synchronized ConnectionPair getAssignmentBeingProcessed() {
        return assignmentBeingProcessed;
    }

    public synchronized void setAssignmentBeingProcessed(ConnectionPair assignmentBeingProcessed) {
        this.assignmentBeingProcessed = assignmentBeingProcessed;
    }

    @NonNull
    public AlmandoDevice getDevice(){
        return DeviceConnector.getInstance().getCurrentDevice();
    }

    /**
     * Determines whether the state is from MODIFY or SCAN mode
     * Updates the model
     */
    public void onStart(){
        // If channels are already connected, the screen opens in MODIFY mode with the model loaded
        // from the device. Slot clicks are ignored in that mode.
        if(getDevice().getWISAController().getConnectedChannelCount() > 0){
            mode.immediatelySwitchTo(OperationMode.MODIFY);
            updateModel();
        }
        else{
            model.setChannelCount(0);
            mode.immediatelySwitchTo(OperationMode.SCAN);
        }
        getView().present();
    }

    private void updateModel(){
        model.setChannelCount(getDevice().getWISAController().getConnectedChannelCount());
        for(int i = 0 ; i < slots.length ; i++){
            Integer channelIndex = getDevice().getWISAController().getConnectedChannel(slots[i]);
            if(channelIndex!=null){
                // Device channels start at 0, the model's at 1.
                model.addConnection(modelIndex(channelIndex),slots[i]);
            }
        }
    }

    @NonNull
    public WirelessSpeakersModel getModel() {
        return model;
    }

    /**
     * Used to translate real (device) channel index (starting from 0) into model index (starting from 1)
     */
    private int modelIndex(Integer channelIndex) {
        // Example: device channel 0 becomes model channel 1.
        return channelIndex + 1;
    }

    //Slot numbers, top row followed by bottom row
    private final int[] slots = {WISAController.SLOT_FL,WISAController.SLOT_C,WISAController.SLOT_FR,WISAController.SLOT_SL,WISAController.SLOT_LFE,WISAController.SLOT_SR};

    private boolean simulationMode = false;

    public void setSimulationMode(boolean mode){
        this.simulationMode = mode;
    }

    public void startScan(){
        if(!mode.isInMode(OperationMode.SCAN)){
            //Ask user for permission to perform new scan and remove all existing wiring along with it.
            getView().showRescanConfirmation();
        }
        else {

            if(!nothingInProgress()){
                return;
            }

            if(simulationMode){
                scanState.immediatelySwitchTo(ScanState.RUNNING);
                getView().present();
                AppLog.w(TAG, "startFullScan", "Attention! Running in Simulation Mode ");
                // Runs on the main looper after 5000 ms and never calls the device.
                Handler handler  = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanState.immediatelySwitchTo(ScanState.FOUND);
                        // nextInt(6) gives 0 to 5, so 1 to 6 channels are found.
                        int foundChannels = new Random().nextInt(6)+1;
                        model.setChannelCount(foundChannels);
                        AppLog.d(TAG,"startFullScan","Found channels: "+foundChannels);
                        getView().present();
                    }
                },5000);
            }
            else {
                executeScan();
            }
        }
    }

    private void executeScan(){
        scanState.immediatelySwitchTo(ScanState.RUNNING);
        getView().present();
        getDevice().getWISAController().startFullScan(new WISAController.ScanListener() {
            @Override
            public void onScanFinished(boolean success, int speakersCount) {
                // A failed scan is FAILED whatever the count; a successful scan with 0 speakers is
                // NO_RESULTS.
                scanState.immediatelySwitchTo(
                        !success
                        ? ScanState.FAILED
                        : speakersCount > 0
                            ? ScanState.FOUND
                            : ScanState.NO_RESULTS
                );
                AppLog.d(TAG,"startFullScan","Found channels: "+speakersCount);
                // This also runs on failure, using the reported count.
                model.setChannelCount(speakersCount);
                getView().present();
            }
        });
    }

    /**
     * Defines whether any asynchronous job, which needs to prevent UI interactions is processing
     */
    private boolean nothingInProgress(){
        return !scanState.isInMode(ScanState.RUNNING)
                && !isSavingInProgress()
                && !isRemovingInProgress()
                && getAssignmentBeingProcessed()==null;
    }

    public void onChannelButtonClicked(Integer buttonIndex){
        AppLog.d(TAG,"onChannelButtonClicked","Channel: "+buttonIndex);

        if(nothingInProgress()){
            selectedChannel = buttonIndex;
        }
        else{
            //Stop reaction to play test tone as an assignment is in progress
            AppLog.w(TAG,"onSlotClicked","Block reaction as assignment is pending");
            return;
        }

        // A new tone starts only when none is playing, and the flag clears on either result. The
        // selection still changes while a tone plays.
        if(!isPlayingTestTone.get()){
            isPlayingTestTone.set(true);
            getDevice().getWISAController().playTestTone(buttonIndex, new WISAController.OperationListener() {
                @Override
                public void onOperationFinished(boolean success) {
                    isPlayingTestTone.set(false);
                }
            });
        }
        getView().present();
    }

    public void onSlotClicked(Integer slot){
        AppLog.d(TAG,"onSlotClicked","Slot: "+slot);

        if(!nothingInProgress()){
            //Stop reaction to slot button clicks as an assignment is in progress
            AppLog.w(TAG,"onSlotClicked","Block reaction as assignment is pending / save is in progresds");
            return;
        }

        // Works only in SCAN mode. The model changes before the device answers, so the view shows
        // the assignment at once.
        if(selectedChannel > 0 && mode.isInMode(OperationMode.SCAN)) {
            //Preliminary change model for view action purposes
            getModel().addConnection(selectedChannel, slot);
            final ConnectionPair assignment = new ConnectionPair(selectedChannel,slot);
            // Set before the device call so that further input is blocked until the callback
            // clears it.
            setAssignmentBeingProcessed(assignment);
            getView().present();
            getDevice().getWISAController().assignSlotToChannel(selectedChannel, slot, new WISAController.OperationListener() {
                @Override
                public void onOperationFinished(boolean success) {
                    if(!success){
                        AppLog.w(TAG,"onSlotClicked","Assignment failed. Deleting connection");
                        //Revert the preliminary model change
                        ConnectionPair assignment = getAssignmentBeingProcessed();
                        // On failure only the selected channel's new connection is removed.
                        getModel().removeByChannelIndex(assignment.channel);
                    }
                    setAssignmentBeingProcessed(null);
                    getView().present();
                }
            });
            getView().present();
        }
    }

    /**
     * Saves configuration by calling transmitting command to device.
     * If successful, retrieves the complete configuration from the device again.
     */
    public void save(){
        // Also ignored while a scan, save, removal or assignment runs.
        if(!nothingInProgress() || getModel().getConnectionCount()<=0){
            //Save only, when there are some connections to be made
            return;
        }
        // Every callback path clears this flag before telling the view, so input is unblocked
        // again.
        setSavingInProgress(true);
        getView().present();
        getDevice().getWISAController().saveConfig(new WISAController.OperationListener() {
            @Override
            public void onOperationFinished(boolean success) {
                if(success){
                    AppLog.d(TAG,"save","Configuration saved");
                    AppLog.d(TAG,"save","Retrieving configuration from device again");
                    // The save counts as successful only if the configuration is read back too;
                    // otherwise the save-failed alert shows.
                    getDevice().getWISAController().retrieveConfiguration(new WISAController.OperationListener() {
                        @Override
                        public void onOperationFinished(boolean success) {
                            if(success){
                                AppLog.d(TAG,"save","SUCCESS retrieving configuration again");
                                setSavingInProgress(false);
                                getView().goBack();
                            }
                            else {
                                AppLog.e(TAG,"save","FAILED retrieving configuration again");
                                setSavingInProgress(false);
                                getView().alertSaveFailed();

                            }
                        }
                    });
                }
                else {
                    AppLog.e(TAG,"save","FAILED saving configuration");
                    setSavingInProgress(false);
                    getView().alertSaveFailed();
                }
            }
        });
    }

    private boolean isSaving = false;

    public synchronized boolean isSavingInProgress() {
        return isSaving;
    }

    public synchronized void setSavingInProgress(boolean saving) {
        this.isSaving = saving;
    }

    private boolean isRemoving = false;

    public synchronized boolean isRemovingInProgress() {
        return isRemoving;
    }

    public synchronized void setRemovingInProgress(boolean isRemoving) {
        this.isRemoving = isRemoving;
    }

    public class ConnectionPair {
        //Model index (starting from 1)
        public int channel;
        //Slot number
        public int slot;

        public ConnectionPair(int channel, int slot){
            this.channel = channel;
            this.slot = slot;
        }
    }

    /**
     * Physical index (to be used in WISA SDK function calls) is derived from model index, which is more prettier in UI
     * @param modelIndex given index, which starts with 1
     * @return physical index, which is 1 lower than model index and STARTS with 0
     */
    public int physicalIndex(Integer modelIndex) {
        // Example: model channel 3 is physical channel 2.
        return modelIndex - 1;
    }

    /**
     * Asks for confirmation to disconnect the currently selected channel from its slot
     */
    public void onDisconnectClicked(){
        if(!nothingInProgress()){
            //Stop reaction to disconnect button clicks as an assignment is in progress
            return;
        }

        if(selectedChannel<=0){
            //There is no channel selected so we should do nothing here
            return;
        }

        Integer slot = getModel().slotForChannel(selectedChannel);
        if(slot == null){
            //There is no connection related to the channel so we should do nothing here
            return;
        }

        getView().showDisconnectConfirmation(slot);
    }

    /**
     * Proceeds to disconnect after user has confirmed. While the assignment is being removed,
     * removing is marked as in progress, which blocks further user interactions.
     */
    public void doDisconnect(int slot){
        setRemovingInProgress(true);
        getView().present();
        // The device call takes the physical index, so selectedChannel is converted first.
        getDevice().getWISAController().removeSlotAssignment(physicalIndex(selectedChannel), new WISAController.OperationListener() {
            @Override
            public void onOperationFinished(boolean success) {
                if(success){
                    // Selection and model are cleared before the configuration is read again, then
                    // rebuilt from it in updateModel().
                    selectedChannel = 0;
                    //Reset model so that configuration model is cleared before retrieval.
                    getModel().reset();
                    getDevice().getWISAController().retrieveConfiguration(new WISAController.OperationListener() {
                        @Override
                        public void onOperationFinished(boolean success) {
                            // Runs whatever the retrieval result. The slot passed in is shown in
                            // the second confirmation.
                            setRemovingInProgress(false);
                            updateModel();
                            getView().present();
                            getView().showDisconnectSecondConfirmation(slot);
                        }
                    });
                }
                else {
                    setRemovingInProgress(false);
                    getView().present();
                    getView().alertSaveFailed();
                }
            }
        });
    }

    /**
     * There is no in-progress check, and it goes straight to executeScan(), so simulation mode
     * does not apply.
     */
    public void doRescan(){
        getModel().reset();
        mode.immediatelySwitchTo(OperationMode.SCAN);
        getView().present();
        executeScan();
    }

    @NonNull
    private WirelessSpeakersView getView() {
        // Falls back to a no-op view, a new one on each call, whose present() only logs an error.
        if(this.view != null){
            return this.view;
        }
        return new WirelessSpeakersView() {
            @Override
            public void present() {
                AppLog.e(TAG,"getView","Fake View requested! Check the code");
            }
            @Override
            public void goBack() {
                // Unsupported in this component
            }
            @Override
            public void alertSaveFailed() {
                // Unsupported in this component
            }
            @Override
            public void showDisconnectConfirmation(int slot) {
                // Unsupported in this component
            }
            @Override
            public void showRescanConfirmation() {
                // Unsupported in this component
            }
            @Override
            public void showDisconnectSecondConfirmation(int slot) {
                // Unsupported in this component
            }
        };
    }

    public enum ScanState {
        NOT_STARTED,RUNNING,FAILED,NO_RESULTS,FOUND
    }

    public enum OperationMode {
        MODIFY, SCAN
    }
}
