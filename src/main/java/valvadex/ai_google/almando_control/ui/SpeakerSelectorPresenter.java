package valvadex.ai_google.almando_control.ui;

import android.support.annotation.NonNull;

/**
 * The presenter for the {@link SpeakerSelectorFragment}
 */
public class SpeakerSelectorPresenter {
	private static final String TAG = "SpeakerSelectorPresenter";
	private SpeakerSelectorView view;

	/**
	 * SpeakerSelectorPresenter constructor
	 *
	 * @param view SpeakerSelectorView
	 */
	public SpeakerSelectorPresenter(@NonNull SpeakerSelectorView view) {
		this.view = view;
	}

	public void onStart() {
	}

	/**
	 * Clicked on speaker type
	 *
	 * @param selection Int
	 */
	public void onTypeSelected(int selection) {
		// The selection is passed through unchecked. close() in the fragment does the range check.
		view.close(selection);
	}
}
