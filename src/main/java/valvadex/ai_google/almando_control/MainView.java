/*
 * Defines the display operations MainController drives: progress, alerts, the demo, firmware and
 * connection-loss indicators, the active speaker and source, the status bar tint, the device
 * selector and the firmware screen.
 */
package valvadex.ai_google.almando_control;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.device.InputSource;

import java.util.ArrayList;

public interface MainView {

    void showProgress();

    void hideProgress();

    void showBluetoothDisabledAlert();

    /**
     * true shows the demo-mode indicator and false hides it.
     */
    void updateDemoMode(boolean how);

    void updateFirmwareFlag(boolean how);

    void updateActiveSpeaker(boolean how);

    void updateActiveSourceIndicator(@Nullable InputSource src);

    void updateActiveSpeakerName(String name);

    void showBottomMenu(boolean enabled);

    void updateMenuState();

    void showNoBluetoothAlert();

    void showConnectionFailedAlert();

    void showNotSupportedAlert();

    void showForceUpdateAlert();

    /**
     * Receives the names of bonded devices; the list may be empty.
     */
    void showDeviceSelector(@NonNull ArrayList<String> fullDeviceList);

    void openFirmwareView();

    /**
     * Takes a color resource id, while setStatusBarColor takes a resolved color value.
     */
    void setStatusBarColorFromRes(@ColorRes int colorId);

    void setStatusBarColor(@ColorInt int color);

    void showConnectionLostAlert();

    void showCommunicationFailed();

    void updateConnectionLossMode(boolean how);
}
