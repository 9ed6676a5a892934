package valvadex.ai_google.almando_control.ui;

/**
 * The view for the speaker selector - allows you to select a speaker by speaker name
 */
public interface SpeakerSelectorView {
	/**
	 * Shows the SpeakerSelectorView
	 */
	void present();

	/**
	 * Closes the SpeakerSelectorView
	 *
	 * @param selection Int
	 */
	void close(int selection);
}
