/*
 * Callbacks the settings presenter uses for redraws and reset progress.
 */
package valvadex.ai_google.almando_control.ui;

public interface SettingsView {
    void present();

    void showResetToDefaultsProgress();

    void hideResetToDefaultsProgress();

    void showResetToDefaultsFailedAlert();
}
