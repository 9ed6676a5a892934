/*
 * Callbacks the presenter uses to redraw the screen and show dialogs.
 */
package valvadex.ai_google.almando_control.ui;

public interface WirelessSpeakersView {
    void present();
    void goBack();
    void alertSaveFailed();
    void showDisconnectConfirmation(int slot);
    void showRescanConfirmation();
    void showDisconnectSecondConfirmation(int slot);
}
