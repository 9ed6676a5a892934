package valvadex.ai_google.almando_control.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;

import java.util.List;

/**
 * The adapter for the {@link SpeakerSelectorFragment}.
 */
public class SpeakerSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The order of items decides the position sent to onTypeSelected. The fragment's close() looks
	 * that position up in a list it rebuilds, so both lists must keep the same order.
	 */
	private List<String> types;
	private SpeakerSelectorPresenter presenter;

	/**
	 * SpeakerSelectorAdapter constructor
	 *
	 * @param types    list of speaker names
	 * @param presenter presenter
	 */
	public SpeakerSelectorAdapter(@NonNull List<String> types, @NonNull SpeakerSelectorPresenter presenter) {
		this.types = types;
		this.presenter = presenter;
	}

	/**
	 * The view holder
	 */
	public class SpeakerTypeNameViewHolder extends RecyclerView.ViewHolder {

		public TextView name;

		/**
		 * SpeakerTypeNameViewHolder constructor
		 *
		 * @param view view
		 */
		public SpeakerTypeNameViewHolder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.speaker_name);
		}
	}

	/**
	 * Creates the view holder
	 *
	 * @param parent   parent
	 * @param viewType Int
	 * @return view holder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_speaker_type, parent, false);
		return new SpeakerTypeNameViewHolder(itemView);
	}

	/**
	 * Binds the view holder
	 *
	 * @param holder holder
	 * @param position Int
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		final String name = types.get(position);

		// This cast holds because onCreateViewHolder only ever creates SpeakerTypeNameViewHolder.
		SpeakerTypeNameViewHolder viewHolderSpeakerType = (SpeakerTypeNameViewHolder) holder;

		viewHolderSpeakerType.name.setText(name);

		// The position is fixed when the item is bound. This stays correct only while types is not
		// changed after the adapter is built.
		final int itemPosition = position;

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				presenter.onTypeSelected(itemPosition);
			}
		});
	}

	/**
	 * Gets items count
	 *
	 * @return count
	 */
	@Override
	public int getItemCount() {
		return types.size();
	}
}
