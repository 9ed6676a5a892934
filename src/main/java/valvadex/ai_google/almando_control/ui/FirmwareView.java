/*
 * Contract between FirmwarePresenter and the firmware screen: the presenter calls these methods to
 * redraw, show progress, report a final result and hide progress.
 */
package valvadex.ai_google.almando_control.ui;

import valvadex.ai_google.almando_control.device.FirmwareUpdater;

public interface FirmwareView {

    enum ProgressStatus {
        DOWNLOADING,
        PREPARING,
        SENDING,
        DOWNLOAD_FAILED,
        SENDING_FAILED,
        INSTALLING,
        INSTALLING_FAILED
    }

    enum ProcessResult {
        DOWNLOAD_FAILED,
        SENDING_FAILED,
        INSTALLING_FAILED,
        CANCELLED,
        SUCCESS,
        NOT_NEEDED
    }

    void present();

    /**
     * Progress is an overall percentage; the step index is zero-based against stepCount.
     */
    void showProgress(ProgressStatus status, Integer progress, FirmwareUpdater.UpdateModule module, Integer currentStepIndex, Integer stepCount);
    void showMessage(ProcessResult result);
    void hideProgress();

}
