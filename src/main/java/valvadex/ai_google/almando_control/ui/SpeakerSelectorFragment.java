package valvadex.ai_google.almando_control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import valvadex.ai_google.almando_control.FragmentRouter;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.services.AppLog;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment for the {@link SpeakerSelectorView}.
 */
public class SpeakerSelectorFragment extends Fragment implements SpeakerSelectorView {
	private static final String TAG = "SpeakerSelectorFragment";

	private SpeakerSelectorPresenter presenter;

	private SpeakerSelectorAdapter adapter;

	@BindView(R.id.speakerTypeList)
	RecyclerView recyclerView;

	/**
	 * Function is called when the system first creates the fragment to layout
	 *
	 * @param inflater LayoutInflater
	 * @param container ViewGroup
	 * @param savedInstanceState Bundle
	 * @return Layout view
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This replaces the presenter made in onCreate. The adapter and onStart then use this
		// instance.
		presenter = new SpeakerSelectorPresenter(this);

		View view = inflater.inflate(R.layout.speaker_selector_fragment, container, false);

		ButterKnife.bind(this, view);

		// getTypesList reads a string resource through getActivity(), so it must run while the
		// fragment is attached.
		adapter = new SpeakerSelectorAdapter(getTypesList(), presenter);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);

		recyclerView.setVisibility(View.VISIBLE);

		return view;
	}

	/**
	 * All the states of its lifecycle are called immediately after the activity's.
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		presenter = new SpeakerSelectorPresenter(this);
	}

	/**
	 * All the states of its lifecycle are called immediately after the activity's
	 */
	@Override
	public void onStart() {
		super.onStart();
		presenter.onStart();
	}

	/**
	 * Called when the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Presents
	 */
    @Override
    public void present() {
	    if (isAdded()) {
	    }
    }

	/**
	 * Closes
	 *
	 * @param selection Int
	 */
	@Override
	public void close(int selection) {
		AppLog.d(TAG, "close", "selection: " + selection);
		// The list is rebuilt with the same method the adapter used, so the selection index points
		// to the same name.
		List<String> types = getTypesList();
        Intent intent = null;
		// An out-of-range selection still answers back to the router, but with a null intent and
		// no TYPE extra.
		if (selection >= 0 && selection < types.size()) {
			final String response = types.get(selection);
            intent = new Intent();
			intent.putExtra("TYPE", response);
		}
		((FragmentRouter)getActivity()).answerBack(this, selection, intent);
	}

	/**
	 * Returns a list of speaker names
	 *
	 * @return list of speaker names
	 */
    private List<String> getTypesList() {
        // The first entry is the localized "none" choice, so named types start at position 1.
        // Adding or reordering entries changes the positions that close() reports.
        List<String> types = new ArrayList<>();
        types.add(getActivity().getString(R.string.parameter_speaker_type_none));
        types.add("BeoLab 1");
        types.add("BeoLab 2");
        types.add("BeoLab 3");
        types.add("BeoLab 4");
        return types;
    }
}
