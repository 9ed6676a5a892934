package valvadex.ai_google.almando_control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.PresentationService;
import valvadex.ai_google.almando_control.ui.ControlFragment;
import valvadex.ai_google.almando_control.ui.FirmwareFragment;
import valvadex.ai_google.almando_control.ui.InputFragment;
import valvadex.ai_google.almando_control.ui.SelectDeviceFragment;
import valvadex.ai_google.almando_control.ui.SettingsFragment;
import valvadex.ai_google.almando_control.ui.SpeakerFragment;
import valvadex.ai_google.almando_control.ui.SpeakerSelectorFragment;
import valvadex.ai_google.almando_control.ui.WirelessSpeakersFragment;

import java.util.ArrayList;

/**
 * The Main activity - this represents both the navigation and a container for sub-views.
 */
public class MainActivity extends AppCompatActivity implements MainView, FragmentRouter {
    /**
     * Static because the static startFragment also logs with it.
     */
    private static final String TAG = "MainActivity";

    // containers for menu fragment
    private LinearLayout menuButtonControl;
    private LinearLayout menuButtonInputs;
    private LinearLayout menuButtonSpeakers;
    private LinearLayout menuButtonSettings;
    private TextView badgeControl;
    private TextView badgeSpeaker;
    private TextView badgeSettings;
    private TextView badgeInput;

    private AlertDialog currentAlert;

    private ProgressDialog progressDialog;
    private LinearLayout bottomNavigation;

    /**
     * The entry point, performed when app is started up
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // attach this view to the main controller
        MainController.getInstance().attachView(this);

        bottomNavigation = (LinearLayout) findViewById(R.id.bottomNavigation);

        // create the menu buttons, prepared to have their tint set
        // create the control menu button
        badgeControl = (TextView) findViewById(R.id.badgeControl);
        menuButtonControl = (LinearLayout) findViewById(R.id.buttonControl);
        menuButtonControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setActiveMode must run before updateMenuState, because updateMenuState reads the
                // active mode to pick the highlighted button. The same order is used by all four
                // buttons.
                openControlView();
                MainController.getInstance().setActiveMode(MainController.MODE.CONTROL);
                updateMenuState();
            }
        });

        // create the settings menu button that starts the settings view
        badgeSettings = (TextView) findViewById(R.id.badgeSettings);
        menuButtonSettings = (LinearLayout) findViewById(R.id.buttonSettings);
        menuButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsView();
                MainController.getInstance().setActiveMode(MainController.MODE.SETTINGS);
                updateMenuState();
            }
        });

        // create the speakers menu button which starts the view with speaker-specific settings
        badgeSpeaker = (TextView) findViewById(R.id.badgeSpeaker);
        menuButtonSpeakers = (LinearLayout) findViewById(R.id.buttonSpeakers);
        menuButtonSpeakers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpeakerView();
                MainController.getInstance().setActiveMode(MainController.MODE.SPEAKERS);
                updateMenuState();
            }
        });

        // create the input menu button which starts the view with device input information and configuration
        badgeInput = (TextView) findViewById(R.id.badgeInput);
        menuButtonInputs = (LinearLayout) findViewById(R.id.buttonInputs);
        menuButtonInputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInputView();
                MainController.getInstance().setActiveMode(MainController.MODE.INPUTS);
                updateMenuState();
            }
        });

        // set demo mode initially
        updateDemoMode(MainController.getInstance().isDemoMode());
        // set initial state of connection indicator
        updateConnectionLossMode(MainController.getInstance().isConnectionLost());
        // hide the initial speaker name
        updateActiveSpeaker(false);

        // set the initial input to active
        InputSource src = DeviceConnector.getInstance().getCurrentDevice().getCurrentInputSource();
        // A null source hides the input badge instead of failing.
        updateActiveSourceIndicator(src);

        // create the control view on top of the view
        openControlView();
        // Same order as a click on the control button: open the view, set the mode, then refresh
        // the highlight.
        MainController.getInstance().setActiveMode(MainController.MODE.CONTROL);
        updateMenuState();

        // set the initial firmware badge
        updateFirmwareFlag(MainController.getInstance().isFwAvailable());
        // Watch for back navigation by user
        getSupportFragmentManager().addOnBackStackChangedListener(
            new FragmentManager.OnBackStackChangedListener() {
                // Sub-views pushed onto the back stack (firmware, speaker selector, wireless
                // speakers) hide the bottom menu. This listener brings the menu back only when the
                // stack is empty again, through the back button or a clear. It never hides the
                // menu itself.
                public void onBackStackChanged() {
                    Log.i(TAG, "Back stack changed ");
                    int backCount = getSupportFragmentManager().getBackStackEntryCount();
                    if (backCount == 0)
                        showBottomMenu(true);
                }
            });
    }

    /**
     * Triggers when app comes active again; notifies the main controller.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppLog.d(TAG, "onStart", "Called");
        // Runs every time the activity becomes visible again, not only on first launch.
        MainController.getInstance().onAppBecameActive();
    }

    /**
     * Hides the progress dialog when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog so it does not outlive the activity's window once the
        // activity leaves the foreground.
        hideProgress();
    }

    /**
     * Helper method to set status bar color from a color resource.
     * @param colorRes The color resource id
     */
    @Override
    public void setStatusBarColorFromRes(@ColorRes int colorRes) {
        // Window.setStatusBarColor exists only from API 21. On older versions this does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this,colorRes));
        }
    }
    /**
     * Helper method to set status bar color.
     */
    @Override
    public void setStatusBarColor(@ColorInt int color) {
        // Same API 21 guard as setStatusBarColorFromRes.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    /**
     * Mark the menu button as the active one, highlighting its color.
     * @param rid The resource id for the TextView representing the text of the menu button.
     * @param iid The resource id for the ImageView representing the icon of the menu button.
     */
    private void displayAsActive(int iid, int rid, @DrawableRes  int drawId) {
        // The icon gets the active drawable and the tint; the text gets the same tint color.
        ImageView icon = (ImageView) findViewById(iid);
        TextView text = (TextView) findViewById(rid);
        icon.setColorFilter(PresentationService.getInstance().globalTintColor(R.color.mainDark));
        icon.setImageDrawable(ContextCompat.getDrawable(this, drawId));
        text.setTextColor(PresentationService.getInstance().globalTintColor(R.color.mainDark));
    }

    /**
     * Mark the menu button as being inactive, displaying gray.
     * @param rid The resource id for the TextView representing the text of the menu button.
     * @param iid The resource id for the ImageView representing the icon of the menu button.
     */
    private void displayAsInactive(int iid, int rid, @DrawableRes int drawId) {
        // Inactive buttons use the palette's inactive color, unlike the active state, which goes
        // through globalTintColor.
        ImageView icon = (ImageView) findViewById(iid);
        TextView text = (TextView) findViewById(rid);
        icon.setColorFilter(PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor));
        icon.setImageDrawable(ContextCompat.getDrawable(this, drawId));
        text.setTextColor(PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor));
    }

    /**
     * Updates the interface to show Demo-mode overlay
     * @param demo If true, demo mode active, if false, real device
     */
    @Override
    public void updateDemoMode(boolean demo) {
        AppLog.d(TAG, "updateDemoMode", demo?"YES":"NO");
        // Shares badgeControl with updateConnectionLossMode, so the later call decides the text
        // and visibility (a connection loss of false leaves the demo badge). Passing false here
        // hides the badge even while a connection-loss warning is shown.
        if(demo) {
            badgeControl.setVisibility(View.VISIBLE);
            badgeControl.setText("Demo");// override connection lost
        }
        else
            badgeControl.setVisibility(View.GONE);
    }

    /**
     * Show or hide the small indicator that an active speaker is defined
     * @param visible Should the indicator be displayed
     */
    @Override
    public void updateActiveSpeaker(boolean visible) {
        // Showing needs a non-empty name already set through updateActiveSpeakerName. With an
        // empty name, a request to show is ignored and the badge keeps its current visibility.
        if(visible) {
            if(badgeSpeaker.getText().length()>0)
                badgeSpeaker.setVisibility(View.VISIBLE);
        }
        else {
            badgeSpeaker.setVisibility(View.GONE);
        }
    }

    /**
     * Display as active the input indicator in the bottom menu, for the currently used input source
     * @param src The currently used input source
     */
    @Override
    public void updateActiveSourceIndicator(@Nullable InputSource src) {
        if(src!=null) {
            // an SPDIF2 source paired with HDMI is shown as HDMI
            InputSource.SourceType type = src.getType();
            InputSource.SourceType pairedSrcType = DeviceConnector.getInstance().getCurrentDevice().pairedSourceFor(src);

            // The type is replaced only when the source is SPDIF2 and its paired source is HDMI.
            // Every other pairing, or a null pairing, keeps the source's own type.
            if(type.equals(InputSource.SourceType.SPDIF2) && pairedSrcType!=null && pairedSrcType.equals(InputSource.SourceType.HDMI))
                type = pairedSrcType;
            badgeInput.setVisibility(View.VISIBLE);
            badgeInput.setText(type.toString());
        }
        else
            badgeInput.setVisibility(View.GONE);
    }

    /**
     * Display the settings badge if a firmware update is available.
     * @param how If true, badge set to active, otherwise hidden
     */
    @Override
    public void updateFirmwareFlag(boolean how) {
        // The badge is null until onCreate has run. The update is posted to the UI thread because
        // callers may come from other threads. On the UI thread, runOnUiThread runs the Runnable
        // at once.
        if (badgeSettings != null)
            runOnUiThread(new Runnable() {
                public void run() {
                    if (how) {
                        badgeSettings.setText("FW!");
                        badgeSettings.setVisibility(View.VISIBLE);
                    } else
                        badgeSettings.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Sets the connection loss mode to interface elements that need to know about it
     * @param lost True if connection lost, false otherwise
     */
    @Override
    public void updateConnectionLossMode(boolean lost) {
        AppLog.d(TAG, "updateConnectionLossMode", lost ? "YES" : "NO");
        // Posted to the UI thread because the controller may report connection loss from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // display / hide the visual warning in the control button
                if (lost) {
                    // Same badge as the demo indicator. Hiding it on false leaves a "Demo" label
                    // shown while in demo mode.
                    badgeControl.setVisibility(View.VISIBLE);
                    badgeControl.setText(" ! ");
                } else if (!MainController.getInstance().isDemoMode())
                    badgeControl.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void updateActiveSpeakerName(String name) {
        // A null or empty name leaves no text, which hides the badge. A non-empty name does not
        // show it; updateActiveSpeaker(true) must follow for that.
        badgeSpeaker.setText(name);
        // if not active speaker, hide the badge
        if(badgeSpeaker.getText().length()==0)
            badgeSpeaker.setVisibility(View.GONE);
    }

    /**
     * Show the bottom main menu, through which the user can navigate.
     * @param show Show if true, hide otherwise.
     */
    @Override
    public void showBottomMenu(boolean show) {
        bottomNavigation.setVisibility(show? View.VISIBLE : View.GONE);
    }

    /**
     * Update menu on user click and on active view change
     */

    @Override
    public void updateMenuState() {
        // inactive state
        displayAsInactive(R.id.iconControl, R.id.textControl, R.drawable.home_icon);
        displayAsInactive(R.id.iconSetings, R.id.textSettings, R.drawable.settings_icon);
        displayAsInactive(R.id.iconSpeakers, R.id.textSpeakers, R.drawable.speaker_icon);
        displayAsInactive(R.id.iconInputs, R.id.textInputs, R.drawable.input_icon);
        // active state
        switch(MainController.getInstance().getActiveMode()) {
            case CONTROL:
                displayAsActive(R.id.iconControl, R.id.textControl, R.drawable.home_icon_active);
                break;
            case SETTINGS:
                displayAsActive(R.id.iconSetings, R.id.textSettings, R.drawable.settings_icon_active);
                break;
            case SPEAKERS:
                displayAsActive(R.id.iconSpeakers, R.id.textSpeakers, R.drawable.speaker_icon_active);
                break;
            case INPUTS:
                displayAsActive(R.id.iconInputs, R.id.textInputs, R.drawable.input_icon_active);
                break;
        }
    }

    /**
     * Similar to toast, show a progress indicator to inform the user that something is happening
     */
    @Override
    public void showProgress() {
        // In case we have an open progress dialog, close the window
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        final Activity activity = this;
        // create and show the dialog on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Looking for device ....");
                progressDialog.setTitle("Connecting");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
    }

    @Override
    public void hideProgress() {
        AppLog.d(TAG, "hideProgress", "Called");
        // The reference is kept after dismissing, so a later showProgress dismisses it once more
        // before replacing it. Dismissing a dialog that is no longer showing has no effect.
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Dismiss alert if any
     */
    private void dismissCurrentAlert() {
        // Every alert method calls this first, so at most one of these alerts is on screen, and a
        // newer one replaces an older one.
        if (currentAlert != null) {
            if (currentAlert.isShowing())
                currentAlert.dismiss();
        }
    }

    /**
     * Signal to user that BT is not supported
     */
    @Override
    public void showNoBluetoothAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_title_bt_not_supported)
                    .setMessage(R.string.alert_text_bt_not_supported)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
        });
    }

    /**
     * Signal to user that BT is currently disabled
     */
    @Override
    public void showBluetoothDisabledAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_title_bt_not_active)
                    .setMessage(R.string.alert_text_bt_not_active)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
        });
    }

    /**
     * Signal to user that connection failed, couldn't find a device
     */
    @Override
    public void showConnectionFailedAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_title_no_connection)
                    .setMessage(R.string.alert_text_no_connection)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
        });
    }

    /**
     * Signal to user that connection failed, device not supported
     */
    @Override
    public void showNotSupportedAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_title_not_supported)
                        .setMessage(R.string.alert_text_not_supported)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Signal to user that update is mandatory and display the FIRMWARE view
     */
    @Override
    public void showForceUpdateAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.result_title_old_protocol)
                    .setCancelable(false)
                    .setMessage(R.string.result_message_old_protocol)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // show firmware page - device connection is working, needs to upgrade
                            openFirmwareView();
                        }
                    }).show();
            }
        });
    }

    /**
     * Shows an alert that the Bluetooth connection has been lost and the disconnection is not voluntary
     */
    @Override
    public void showConnectionLostAlert() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_title_connection_lost)
                    .setCancelable(false)
                    .setMessage(R.string.alert_message_connection_lost)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
        });
    }

    /**
     * Shows an alert explaining the reason why device connection won't be possible
     */
    @Override
    public void showCommunicationFailed() {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissCurrentAlert();
                currentAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_title_communication_failed)
                    .setCancelable(false)
                    .setMessage(R.string.alert_message_communication_failed)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }
        });
    }

    /**
     * Show the Select device screen, allowing the user to select a nearby device found
     * @param deviceList List of names of the devices as presented by BT
     */
    @Override
    public void showDeviceSelector(@NonNull ArrayList<String> deviceList) {
        FragmentManager fm = getSupportFragmentManager();
        SelectDeviceFragment dialog = new SelectDeviceFragment();
        dialog.setAvailableDevices(deviceList);

        dialog.setListener(new SelectDeviceFragment.SelectDeviceFragmentListener() {
            @Override
            public void onDeviceSelected(String name) {
                AppLog.d(TAG, "showDeviceSelector", "selected: "+name);

                MainController.getInstance().onDeviceSelected(name);
            }

            @Override
            public void onCancelled() {
                AppLog.d(TAG, "showDeviceSelector", "cancelled");

                // A cancel is passed to the controller as a null device name, so it must handle
                // null here.
                MainController.getInstance().onDeviceSelected(null);
            }
        });

        dialog.show(fm, "SelectDeviceFragment");
    }


    /**
     * Open the initial / main application view.
     */
    private void openControlView(){
        ControlFragment fragment = new ControlFragment();
        startFragment(this, R.id.content, fragment, false, "ControlView");
    }

    /**
     * Open the settings sub-view
     */
    private void openSettingsView(){
        SettingsFragment fragment = new SettingsFragment();
        startFragment(this, R.id.content, fragment, false, "SettingsView");
    }

    /**
     * Open the speaker sub-view
     */
    private void openSpeakerView(){
        SpeakerFragment fragment = new SpeakerFragment();
        startFragment(this, R.id.content, fragment, false, "SpeakerView");
    }
    /**
     * Open the Inputs view sub-view
     */
    private void openInputView(){
        InputFragment fragment = new InputFragment();
        startFragment(this, R.id.content, fragment, false, "InputView");
    }
    /**
     * Open the firmware upgrade status fragment (replaces content)
     */
    @Override
    public void openFirmwareView() {
        // Pushed onto the back stack, so back returns to the previous view and, once the stack is
        // empty, the bottom menu shows again. The mode is set to FIRMWARE without calling
        // updateMenuState, and updateMenuState has no FIRMWARE case.
        FirmwareFragment fragment = new FirmwareFragment();
        startFragment(this, R.id.content, fragment, true, "FirmwareStatus");
        // hide bottom navigation
        showBottomMenu(false);
        MainController.getInstance().setActiveMode(MainController.MODE.FIRMWARE);
    }

    /**
     * Swaps the content area for the given fragment. The tag argument is only written to the log;
     * the fragment is replaced without it. With addToBackStack false, the whole back stack is
     * cleared first, so a top-level view never sits on top of pushed sub-views. Clearing it to
     * zero also fires the back-stack listener set up in onCreate, which shows the bottom menu
     * again.
     */
    public static void startFragment(AppCompatActivity activity, int replacedViewId, Fragment fragment, boolean addToBackStack, String tag) {
        AppLog.d(TAG, "startFragment", "Called for: "+tag);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(replacedViewId, fragment);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(fragment.getTag());
        else {
            // go back at bottom
            fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void askView(@NonNull Fragment requestor, @NonNull String viewTag, @Nullable Integer question) {
        // Tags are matched exactly, case included. An unknown tag opens nothing and leaves the
        // bottom menu as it is.
        if(viewTag.equals("SPEAKERSELECTOR")) {
            SpeakerSelectorFragment fragment = new SpeakerSelectorFragment();
            // A null question is passed as request code 0. The responder later returns this code
            // in answerBack through getTargetRequestCode.
            fragment.setTargetFragment(requestor, question==null ? 0 : question);
            startFragment(this, R.id.content, fragment, true, viewTag);
            // hide bottom navigation
            showBottomMenu(false);
        }
        if(viewTag.equals("WIRELESSCONNECT")) {
            WirelessSpeakersFragment fragment = new WirelessSpeakersFragment();
            startFragment(this, R.id.content, fragment, true, viewTag);
            // hide bottom navigation
            showBottomMenu(false);
        }
    }

    @Override
    public void goToView(@NonNull String viewTag) {
        // Only WIRELESSCONNECT is handled; any other tag does nothing.
        if(viewTag.equals("WIRELESSCONNECT")) {
            WirelessSpeakersFragment fragment = new WirelessSpeakersFragment();
            startFragment(this, R.id.content, fragment, true, viewTag);
            // hide bottom navigation
            showBottomMenu(false);
        }
    }

    /**
     * Accepts every tag and does nothing.
     */
    @Override
    public void goToView(@NonNull String viewTag, int param) {

    }

    @Override
    public void answerBack(@NonNull Fragment responder, @Nullable Integer answer, @Nullable Intent intent) {
        // popBackStack is queued rather than run at once, so the target fragment below gets its
        // result before the responder is actually removed. A null answer is delivered as 0.
        // Without a target fragment the responder is still popped, but nothing receives the
        // answer.
        AppLog.d(TAG, "answerBack", "called");
        // leave the responder view and pass the answer to the requesting fragment
        getSupportFragmentManager().popBackStack();
        Fragment target = responder.getTargetFragment();
        if(target!=null)
            responder.getTargetFragment().onActivityResult(responder.getTargetRequestCode(),
                                                        answer != null ? answer : 0, intent);
    }

    @Override
    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }
}
