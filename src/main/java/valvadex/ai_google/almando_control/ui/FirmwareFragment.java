/*
 * Shows a device's serial number and its current and new firmware versions, asks the user to
 * confirm an update, and then shows update progress and the final result in dialogs. A
 * FirmwarePresenter is built with this fragment as its view and supplies the device and version
 * data. The fragment starts it in onStart, aborts it in onPause and stops it in onDetach. The
 * progress and result callbacks post their UI work to the main looper and skip it once the
 * fragment is detached, so they can be called from any thread. The screen is kept on from view
 * creation until detach.
 */
package valvadex.ai_google.almando_control.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.MainController;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.FirmwareUpdater;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.Extensions;

import butterknife.BindView;
import butterknife.ButterKnife;

public class FirmwareFragment extends Fragment implements FirmwareView {

  private static final String TAG = "FirmwareFragment";

  /**
   * These fields are filled by ButterKnife.bind in onCreateView, so they are null until the first
   * view has been created.
   */
  @BindView(R.id.bottomButton) LinearLayout bottomButton;
  @BindView(R.id.serialNumber) TextView serialNumber;
  @BindView(R.id.decoderVersionCurrent) TextView decoderVersionCurrent;
  @BindView(R.id.multiplayVersionCurrent) TextView multiplayVersionCurrent;
  @BindView(R.id.sectionMultiplay) LinearLayout sectionMultiplay;
  @BindView(R.id.sectionMultiplayNew) LinearLayout sectionMultiplayNew;
  @BindView(R.id.decoderVersionNew) TextView decoderVersionNew;
  @BindView(R.id.multiplayVersionNew) TextView multiplayVersionNew;
  @BindView(R.id.executeUpdate) LinearLayout executeUpdateButton;

  private FirmwarePresenter presenter;
  private View view;

  /**
   * Created once per view and reused by every showProgress call, which reconfigures it each time.
   */
  ProgressDialog progressDialog;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Replaces the presenter made in onCreate or for an earlier view, which is stopped first.
    if (presenter != null) presenter.onStop();
    presenter = new FirmwarePresenter(this);
    View view = inflater.inflate(R.layout.firmware_fragment, container, false);
    ButterKnife.bind(this, view);
    // INVISIBLE rather than GONE keeps the button's space in the layout when the device lacks the
    // advanced protocol.
    bottomButton.setVisibility(presenter.getDevice().isAdvancedProtocolSupported() ? View.VISIBLE : View.INVISIBLE);
    bottomButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getFragmentManager().popBackStack();
      }
    });
    executeUpdateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Only the positive button starts the update. The negative listener is empty, so
        // cancelling just closes the dialog.
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.title_start_update))
            .setMessage(getString(R.string.message_start_update))
            .setPositiveButton(getString(R.string.button_start_update), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                presenter.executeUpdate();
              }
            })
            .setNegativeButton(getString(R.string.button_cancel_update), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {

              }
            })
            .show();
      }
    });
    progressDialog = new ProgressDialog(getActivity());
    // Cleared again in onDetach; without that the host activity would keep the screen on after
    // leaving this screen.
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    return view;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new FirmwarePresenter(this);
  }

  @Override public void onStart() {
    super.onStart();
    // Runs on every return to the foreground, pairing with the abort in onPause.
    presenter.onStart();
  }

  @Override public void onPause() {
    super.onPause();
    AppLog.d(TAG, "onPause", "Called");
    AppLog.w(TAG, "onPause", "Aborting download process");
    // Leaving the foreground aborts any running download or update and closes the progress dialog,
    // so an update never continues unseen.
    presenter.abort();
    hideProgress();
  }

  @Override public void present() {
    // Presenter results can arrive after detach, when getResources-based calls would fail.
    if (!isAdded()) return;
    serialNumber.setText("S/N: " + ((presenter.getDevice().getSerialNumber().isEmpty()) ? "N/A" : presenter.getDevice().getSerialNumber()));
    decoderVersionCurrent.setText(formatVersion(presenter.getDecoderVersion()));
    multiplayVersionCurrent.setText(formatVersion(presenter.getMultiplayVersion()));
    decoderVersionNew.setText(formatVersion(presenter.getDecoderVersionNew()));
    multiplayVersionNew.setText(formatVersion(presenter.getMultiVersionNew()));
    // The Multiplay rows, current and new, are shown only for TYPE0 devices.
    Extensions.makeConditionallyVisible(sectionMultiplay, presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0);
    Extensions.makeConditionallyVisible(sectionMultiplayNew, presenter.getDevice().getDeviceType() == Configuration.DeviceType.TYPE0);
  }

  /**
   * Splits the int into four bytes, high to low, each printed as two hex digits. For example,
   * 16908851 (0x01020A03) becomes "V.01.02.0A.03". Null or negative values give the not-available
   * text, so only values whose top byte is at most 0x7F are formatted.
   */
  private String formatVersion(Integer version) {
    if (version == null || version < 0) return serialNumber.getResources().getString(R.string.value_not_available);
    return String.format("V.%02X.%02X.%02X.%02X",
        version / 16777216,
        (version / 65536) % 256,
        (version / 256) % 256,
        version % 256);
  }

  @Override public void onDetach() {
    super.onDetach();
    // Undoes both the presenter start and the keep-screen-on flag set in onCreateView.
    presenter.onStop();
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override public void showProgress(final ProgressStatus progressStatus, final Integer percent, final FirmwareUpdater.UpdateModule step, final Integer currentStepIndex, final Integer totalSteps) {
    // Posting to the main looper lets this run from a worker thread. Repeated calls update the
    // same dialog in place.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable r = new Runnable() {
      @Override public void run() {
        if (!isAdded()) return;

        progressDialog.setMessage(String.format("%s \n\n%s",
            getString(R.string.status_message_base),
            messageForStatus(progressStatus, step, currentStepIndex, totalSteps)));
        // ProgressDialog's default maximum is 100, so percent is read as 0 to 100.
        progressDialog.setProgress(percent);
        progressDialog.setTitle(getResources().getString(R.string.title_updating_firmware));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_abort_update), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            presenter.abort();
          }
        });
        // With cancelling disabled, the dialog closes only through the abort button or
        // hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
    };
    mainHandler.post(r);
  }

  /**
   * Any module other than DECODER or MULTIPLAY yields an empty name.
   */
  @NonNull private String moduleNameForStep(FirmwareUpdater.UpdateModule step) {
    String moduleName = "";
    if (step == FirmwareUpdater.UpdateModule.DECODER) { moduleName = "Decoder";}
    else if (step == FirmwareUpdater.UpdateModule.MULTIPLAY) { moduleName = "Multiplay";}
    return moduleName;
  }

  @NonNull private String messageForStatus(ProgressStatus progressStatus, FirmwareUpdater.UpdateModule step, Integer currentStepIndex, Integer totalSteps) {
    String moduleName = moduleNameForStep(step);
    // The step index is zero-based. With index 0 of 2 steps the label reads "Decoder (1/2)"; a
    // single step shows no counter.
    if (totalSteps > 1) {moduleName += " " + String.format("(%d/%d)", currentStepIndex + 1, totalSteps);}
    if (progressStatus == ProgressStatus.DOWNLOADING) { return getString(R.string.status_message_downloading, moduleName);}
    else if (progressStatus == ProgressStatus.SENDING) { return getString(R.string.status_message_sending, moduleName);}
    else if (progressStatus == ProgressStatus.INSTALLING) { return getString(R.string.status_message_installing, moduleName);}
    // Statuses other than the three handled leave the status line empty.
    return "";
  }

  @Override public void hideProgress() {
    // Covers calls made before onCreateView has created the dialog.
    if (progressDialog != null) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable r = new Runnable() {
        @Override public void run() {
          if (!isAdded()) return;
          progressDialog.dismiss();
        }
      };
      mainHandler.post(r);
    }
  }

  @Override public void showMessage(final ProcessResult processResult) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable r = new Runnable() {
      @Override public void run() {
        // Checks only for an activity, not isAdded, so the result can still be shown while the
        // fragment is detaching.
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
            .setTitle(titleForResult(processResult))
            .setMessage(messageForResult(processResult))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // After a successful update, if the device is no longer connected, a reconnect
                // starts with the reconnect listener cleared. It is posted so it runs after the
                // click handling returns.
                if (processResult == ProcessResult.SUCCESS) {
                  if (!presenter.getDevice().isConnected()) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                      @Override public void run() {
                        MainController.getInstance().setReconnectListener(null);
                        MainController.getInstance().reconnect(false);
                      }
                    };
                    mainHandler.post(r);
                  }
                }
              }
            })
            .show();
      }
    };
    mainHandler.post(r);
  }

  /**
   * Install failures reuse the send-failure text. CANCELLED and any unlisted result give an empty
   * message, so a cancelled run shows only a title.
   */
  @NonNull private String messageForResult(ProcessResult processResult) {
    if (processResult == ProcessResult.DOWNLOAD_FAILED) { return getString(R.string.result_message_download_failed);}
    else if (processResult == ProcessResult.SENDING_FAILED) { return getString(R.string.result_message_sending_failed);}
    else if (processResult == ProcessResult.INSTALLING_FAILED) { return getString(R.string.result_message_sending_failed);}
    else if (processResult == ProcessResult.SUCCESS) { return getString(R.string.result_message_update_success);}
    else if (processResult == ProcessResult.NOT_NEEDED) { return getString(R.string.message_all_up_to_date);}
    return "";
  }

  /**
   * Each result maps to a title the same way as the message. Unlisted results get an empty title.
   */
  @NonNull private String titleForResult(ProcessResult processResult) {
    if (processResult == ProcessResult.DOWNLOAD_FAILED) { return getString(R.string.result_title_download_failed);}
    else if (processResult == ProcessResult.SENDING_FAILED) { return getString(R.string.result_title_sending_failed);}
    else if (processResult == ProcessResult.INSTALLING_FAILED) { return getString(R.string.result_title_sending_failed);}
    else if (processResult == ProcessResult.SUCCESS) { return getString(R.string.result_title_update_success);}
    else if (processResult == ProcessResult.CANCELLED) { return getString(R.string.result_title_update_aborted);}
    else if (processResult == ProcessResult.NOT_NEEDED) { return getString(R.string.title_all_up_to_date);}
    return "";
  }
}
