/*
 * Lays out the control screen as one RecyclerView: one row per input source comes first, then
 * extra cells whose kinds cells() picks from the presenter's device. Positions below the source
 * count map to source rows, and the rest index into that cell list, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder must agree on the type constants. Binding reads device
 * state through the presenter to highlight the active source, show signal status and reflect the
 * equalizer choice. Taps go out through the click listener or the presenter. The volume and
 * balance cells lock and unlock presenter updates around user interaction.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.BalanceControlView;
import valvadex.ai_google.almando_control.controls.VolumeControlView;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.PresentationService;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class ControlViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ControlViewAdapter";
    /**
     * Read at bind time and at click time, so it must stay in step with the size that getItemCount
     * reports.
     */
    private List<InputSource> inputSourceList;
    private InputSourceAdapterOnClickListener onClickListener;
    private ControlPresenter presenter = null;

    /**
     * View type ids. Each must match one case in onCreateViewHolder and one in onBindViewHolder.
     */
    public static final int INPUT_SOURCE_VIEW = 0;
    public static final int SIGNAL_STATUS_VIEW = 1;
    public static final int EQUALIZER_SWITCH_VIEW = 2;
    public static final int VOLUME_CONTROL_VIEW = 3;
    public static final int BALANCE_CONTROL_VIEW = 4;

    public ControlViewAdapter(List<InputSource> sourceList, ControlPresenter presenter) {
        super();
        this.inputSourceList = sourceList;
        this.presenter = presenter;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a TYPE0 device with 4 sources and the balance cell has cells [SIGNAL_STATUS,
        // EQUALIZER_SWITCH, VOLUME_CONTROL, BALANCE_CONTROL]; position 6 gives cellPosition 2,
        // which is VOLUME_CONTROL_VIEW.
        int cellPosition = position - inputSourceList.size();
        int viewType;
        if (position < inputSourceList.size()) {
            viewType = INPUT_SOURCE_VIEW;
        } else {
            ArrayList<Integer> cellViewTypes = cells();
            viewType = (cellPosition < cellViewTypes.size()) ? cellViewTypes.get(cellPosition) : SIGNAL_STATUS_VIEW; //in case of error return signal status item
        }
        return viewType;
    }


    // configuration - create new View
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case INPUT_SOURCE_VIEW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_input_source, parent, false);
                viewHolder = new InputSourceViewHolder(v);
                break;
            }
            case SIGNAL_STATUS_VIEW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signal_status, parent, false);
                viewHolder = new SignalStatusViewHolder(v);
                break;
            }
            case EQUALIZER_SWITCH_VIEW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_equalizer, parent, false);
                viewHolder = new EqualizerViewHolder(v);
                break;
            }
            case VOLUME_CONTROL_VIEW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_volume_control, parent, false);
                viewHolder = new VolumeControlViewHolder(v);
                break;
            }
            case BALANCE_CONTROL_VIEW: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_balance_control, parent, false);
                viewHolder = new BalanceControlViewHolder(v);
                break;
            } default: {
                viewHolder = null; //shouldn't happen
            }
        }
        return viewHolder;
    }

    // binding - invoked when View becoming visible on screen
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = holder.getItemViewType();
        switch (type) {
            case INPUT_SOURCE_VIEW: {
                final InputSourceViewHolder viewHolderInputSource = (InputSourceViewHolder) holder;
                final InputSource src = inputSourceList.get(position);
                // pairedSrcType stays null for an unpaired source. The lookup result below is only
                // compared when it is not null.
                InputSource.SourceType pairedSrcType = null;
                if (src.getPairedWithType() != null) {
                    pairedSrcType = src.getPairedWithType();
                }
                InputSource pairedSource = Configuration.getInputSourceBySourceType(presenter.getDevice().getDeviceType(), pairedSrcType);
                viewHolderInputSource.name.setText(Configuration.sourceTitle(src));
                AppLog.d(TAG, "onBindViewHolder", "Source Name: " + Configuration.sourceTitle(src) + " paired with type: " + (src.getPairedWithType() != null ? src.getPairedWithType().toString() : "Nothing"));
                // Each bind first resets the row to the inactive color because recycled holders
                // keep their last background. The row is then tinted when the active source is
                // this source's type or its paired type.
                viewHolderInputSource.name.setBackgroundColor(PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor));
                if (presenter.getDevice().getCurrentInputSource() != null) {
                    if (presenter.getDevice().getCurrentInputSource().getType() == src.getType() || (pairedSource != null && presenter.getDevice().getCurrentInputSource().getType() == pairedSource.getType())) {
                        viewHolderInputSource.name.setBackgroundColor(PresentationService.getInstance().globalTintColor());
                    }
                }
                // The tap reads the list at tap time, using the position captured at bind time,
                // and does nothing when no listener is set.
                final int itemPosition = position;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickListener != null) {
                            InputSource src = inputSourceList.get(itemPosition);
                            onClickListener.onSourceClick(src);
                        }
                    }
                });
                break;
            }
            case SIGNAL_STATUS_VIEW: {
                SignalStatusViewHolder viewHolderSignalStatus = (SignalStatusViewHolder) holder;
                // Mixing mode and signal type are read as numbers and turned into label text by
                // Configuration.
                Integer mixmode = presenter.getDevice().getDeviceData().getNumberValue(Configuration.KEY_MIXING_MODE);
                Integer signal = presenter.getDevice().getDeviceData().getNumberValue(Configuration.KEY_SIGNAL_TYPE);
                viewHolderSignalStatus.status.setText(viewHolderSignalStatus.status.getContext().getString(R.string.label_status) + " " + Configuration.getMixingModeText(mixmode.intValue()));
                viewHolderSignalStatus.signal.setText(viewHolderSignalStatus.status.getContext().getString(R.string.label_signal) + " " + Configuration.getSignalStatusText(signal.intValue()));
                break;
            }

            case EQUALIZER_SWITCH_VIEW: {
                EqualizerViewHolder viewHolderEqualizer = (EqualizerViewHolder) holder;
                viewHolderEqualizer.group.setTintColor(PresentationService.getInstance().globalTintColor());
                viewHolderEqualizer.group.setBackgroundColor(PresentationService.getInstance().getPaletteColor(R.color.white));
                // Each button gets a listener only while the device has a current source;
                // otherwise it is disabled. The listener keeps the source seen at bind time and
                // passes that one to setEqualizer.
                for (int i = 0; i < viewHolderEqualizer.buttons.length; i++) {
                    RadioButton button = viewHolderEqualizer.buttons[i];
                    final int buttonIndex = i;
                    if (presenter.getDevice().getCurrentInputSource() != null) {
                        final InputSource currentSource = presenter.getDevice().getCurrentInputSource();
                        button.setEnabled(true);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (presenter.getDevice().getCurrentInputSource() != null) {
                                    int index;
                                    // Maps the button index to the mode passed to setEqualizer:
                                    // button 0 gives -1 with on false, which turns the equalizer
                                    // off; 1 gives 0, 2 gives 1, 3 gives 3 and 4 gives 4.
                                    if (buttonIndex <= 2) { // 0,1,2
                                        index = buttonIndex - 1; // -1,0,1
                                    } else {
                                        index = buttonIndex;
                                    }
                                    presenter.setEqualizer(index, buttonIndex != 0, currentSource);
                                }
                            }
                        });
                    }
                    else {
                        button.setEnabled(false);
                    }
                }
                if (presenter.getDevice().getCurrentInputSource() != null) {
                    viewHolderEqualizer.group.setEnabled(true);
                    InputSource source = presenter.getDevice().getCurrentInputSource();
                    Boolean isDPL2On = presenter.getDevice().getDeviceData().getBoolSourceValue(source.getType(), Configuration.KEY_DPL2_ON);
                    Integer mode = presenter.getDevice().getDeviceData().getNumberSourceValue(source.getType(), Configuration.KEY_EQ_MODE);
                    // With DPL2 off, the first button is checked whatever the stored mode is.
                    if (!isDPL2On) {
                        viewHolderEqualizer.buttons[0].setChecked(true);
                    }
                    else {
                        // Example: mode 0 checks button 1 and mode 4 checks button 4. A value of 5
                        // or more fails the bounds check and checks nothing.
                        int value = (mode < 3) ? mode + 1 : mode;
                        if (value < viewHolderEqualizer.buttons.length) {
                            viewHolderEqualizer.buttons[value].setChecked(true); // -1,0,1 -> 0,1,2
                        }
                    }
                }
                else { // no current input source
                    // With no current source, the selection is cleared and the whole group is
                    // disabled.
                    viewHolderEqualizer.group.clearCheck();
                    viewHolderEqualizer.group.setEnabled(false);
                }
                break;
            }
            case VOLUME_CONTROL_VIEW: {
                VolumeControlViewHolder viewHolderVolumeControl  = (VolumeControlViewHolder) holder;
                // Locks presenter updates for the length of a user interaction, so a device
                // refresh does not rebuild the list under the control. The deferred refresh runs
                // once every lock is released.
                viewHolderVolumeControl.volumeControl.setUserInteractionListener(new VolumeControlView.UserInteractionListener() {
                    @Override
                    public void onUserInteractionStarted() {
                        presenter.lockUpdate();
                    }

                    @Override
                    public void onUserInteractionFinished() {
                        presenter.unlockUpdate();
                    }
                });
                break;
            }
            case BALANCE_CONTROL_VIEW: {
                BalanceControlViewHolder viewHolderBalanceControl  = (BalanceControlViewHolder) holder;
                viewHolderBalanceControl.balanceControl.setUserInteractionListener(new BalanceControlView.UserInteractionListener() {
                    @Override
                    public void onUserInteractionStarted() {
                        presenter.lockUpdate();
                    }

                    @Override
                    public void onUserInteractionFinished() {
                        presenter.unlockUpdate();
                    }
                });
                viewHolderBalanceControl.balanceControl.setUseIndex(true);
                break;
            }
        }
    }
    @Override
    public int getItemCount() { //input sources plus extra cells
        // Must equal the source rows plus cells(), which getItemViewType indexes in the same way.
        return inputSourceList.size() + cells().size();
    }

    /**
     * The order here sets the cell order below the sources. For TYPE0, signal status and equalizer
     * come first, volume always follows, and balance comes last when isBalanceSliderAvailable is
     * true. The list is rebuilt on each call, so the cell count follows the device's current
     * state.
     */
    private ArrayList<Integer> cells() {
        ArrayList<Integer> cellTypes = new ArrayList<>();
        AlmandoDevice device = presenter.getDevice();
        if (device.getDeviceType() == Configuration.DeviceType.TYPE0) {
            cellTypes.add(SIGNAL_STATUS_VIEW);
            cellTypes.add(EQUALIZER_SWITCH_VIEW);
        }
        cellTypes.add(VOLUME_CONTROL_VIEW);
        if (presenter.isBalanceSliderAvailable()) {
            cellTypes.add(BALANCE_CONTROL_VIEW);
        }
        return cellTypes;
    }

    // Input source item view holder class
    public class InputSourceViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public InputSourceViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.input_source_name);
        }
    }

    // Signal status view
    public class SignalStatusViewHolder extends RecyclerView.ViewHolder {
        public TextView status;
        public TextView signal;

        public SignalStatusViewHolder(View itemView) {
            super(itemView);
            signal = (TextView)itemView.findViewById(R.id.signalLabel);
            status = (TextView)itemView.findViewById(R.id.statusLabel);
        }
    }

    // Equalizer switch
    public class EqualizerViewHolder extends RecyclerView.ViewHolder {
        public SegmentedGroup group;
        /**
         * Five buttons indexed 0 to 4, filled from equalizerButton1 to equalizerButton5 in that
         * order. The binding's index mapping relies on this order.
         */
        public RadioButton[] buttons = new RadioButton[5];
        public RadioButton button2;
        public RadioButton button3;
        public RadioButton button4;
        public RadioButton button5;

        public EqualizerViewHolder(View itemView) {
            super(itemView);
            buttons[0] = (RadioButton)itemView.findViewById(R.id.equalizerButton1);
            buttons[1] = (RadioButton)itemView.findViewById(R.id.equalizerButton2);
            buttons[2] = (RadioButton)itemView.findViewById(R.id.equalizerButton3);
            buttons[3] = (RadioButton)itemView.findViewById(R.id.equalizerButton4);
            buttons[4] = (RadioButton)itemView.findViewById(R.id.equalizerButton5);
            group = (SegmentedGroup)itemView.findViewById(R.id.segmented2);
        }
    }

    public class VolumeControlViewHolder extends RecyclerView.ViewHolder {
        public VolumeControlView volumeControl;

        public VolumeControlViewHolder(View itemView) {
            super(itemView);
            volumeControl = (VolumeControlView)itemView.findViewById(R.id.volume_control);
        }
    }

    public class BalanceControlViewHolder extends RecyclerView.ViewHolder {
        public BalanceControlView balanceControl;

        public BalanceControlViewHolder(View itemView) {
            super(itemView);
            balanceControl = (BalanceControlView)itemView.findViewById(R.id.balance_control);
        }
    }

    public interface InputSourceAdapterOnClickListener {
        void onSourceClick(InputSource source);
    }

    public InputSourceAdapterOnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Null is accepted, and source taps are then ignored.
     */
    public void setOnClickListener(InputSourceAdapterOnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
