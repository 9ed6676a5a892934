package valvadex.ai_google.almando_control.ui;

/**
 * The view for the speaker selector - allows browse the whole speaker set
 */
public interface SpeakerView {
    /**
     * Shows the SpeakerView
     */
    void present();
}
