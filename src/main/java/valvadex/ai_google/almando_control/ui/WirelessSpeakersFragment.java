/*
 * Shows the wireless speaker setup screen: a fixed set of loudspeaker icons, up to two rows of
 * three channel buttons, and lines drawn between each speaker and the channel assigned to it.
 * Clicks on icons, channel buttons and the Scan, Done, Back and Disconnect buttons are forwarded
 * to a WirelessSpeakersPresenter. The presenter calls back through the WirelessSpeakersView
 * methods, which post to the main looper and then, if the fragment is still added, show a dialog
 * or rebuild the screen. presentSelf rebuilds everything from the presenter's model, selected
 * channel, mode and scan state on every call, so it holds no display state of its own between
 * calls.
 */
package valvadex.ai_google.almando_control.ui;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.controls.ElementConnector;
import valvadex.ai_google.almando_control.device.WISAController;
import valvadex.ai_google.almando_control.services.Extensions;
import valvadex.ai_google.almando_control.services.PresentationService;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.List;

/**
 * Passive view: each view method is posted to the main thread, so the presenter may call it from
 * any thread, and each one checks isAdded so nothing runs after the fragment is detached.
 */
public class WirelessSpeakersFragment extends Fragment implements WirelessSpeakersView {
    private static final String TAG = "WirelessSpeakersFragment";

    /**
     * Assigned in onCreate and again in onCreateView. Listeners and posted runnables read this
     * field when they run, so they reach whichever instance was assigned last.
     */
    private WirelessSpeakersPresenter presenter;

    /**
     * The text and frame lists of a row are bound in the same order, so index i in
     * buttonTextsRowOne labels the frame at index i in buttonViewsRowOne; presentSelf relies on
     * this pairing.
     */
    @BindViews({R.id.buttonTextOne, R.id.buttonTextTwo, R.id.buttonTextThree}) List<TextView> buttonTextsRowOne;
    @BindViews({R.id.buttonTextFour, R.id.buttonTextFive, R.id.buttonTextSix}) List<TextView> buttonTextsRowTwo;
    @BindViews({R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree}) List<FrameLayout> buttonViewsRowOne;
    @BindViews({R.id.buttonFour, R.id.buttonFive, R.id.buttonSix}) List<FrameLayout> buttonViewsRowTwo;

    @BindView(R.id.buttonScan) LinearLayout buttonScan;
    @BindView(R.id.buttonBack) LinearLayout buttonBack;
    @BindView(R.id.buttonDone) LinearLayout buttonDone;

    @BindView(R.id.buttonDisconnect) LinearLayout buttonDisconnect;

    @BindView(R.id.messageField) LinearLayout messageField;
    @BindView(R.id.messageText) TextView messageText;

    @BindView(R.id.progressField) LinearLayout progressField;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    @BindView(R.id.speakersField) LinearLayout speakersField;

    @BindView(R.id.progressDisconnect) ProgressBar progressDisconnect;
    @BindView(R.id.progressSave) ProgressBar progressSave;

    @BindView(R.id.topConnector) ElementConnector topConnector;
    @BindView(R.id.bottomConnector) ElementConnector bottomConnector;

    @BindView(R.id.imageView3) ImageView imageView3;
    @BindView(R.id.imageView4) ImageView imageView4;
    @BindView(R.id.imageView5) ImageView imageView5;
    @BindView(R.id.imageView6) ImageView imageView6;
    @BindView(R.id.imageView7) ImageView imageView7;
    @BindView(R.id.imageView8) ImageView imageView8;

    /**
     * Loudspeaker icon views keyed by slot number.
     */
    HashMap<Integer, ImageView> loudspeakerIconsForSlot;

    /**
     * Slots that have an icon; the loops that attach listeners and refresh icon state go through
     * them in this order.
     */
    private int[] SLOTS = {WISAController.SLOT_FL, WISAController.SLOT_C, WISAController.SLOT_FR, WISAController.SLOT_SL, WISAController.SLOT_LFE, WISAController.SLOT_SR};

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        presenter = new WirelessSpeakersPresenter(this);
        View v = inflater.inflate(R.layout.wireless_speakers_fragment, container, false);
        // Must run before the map below is filled, since the imageView fields are null until
        // ButterKnife binds them.
        ButterKnife.bind(this, v);

        // map each slot number to its loudspeaker icon
        loudspeakerIconsForSlot = new HashMap<>();
        loudspeakerIconsForSlot.put(WISAController.SLOT_FL, imageView3);
        loudspeakerIconsForSlot.put(WISAController.SLOT_C, imageView4);
        loudspeakerIconsForSlot.put(WISAController.SLOT_FR, imageView5);
        loudspeakerIconsForSlot.put(WISAController.SLOT_SL, imageView6);
        loudspeakerIconsForSlot.put(WISAController.SLOT_LFE, imageView7);
        loudspeakerIconsForSlot.put(WISAController.SLOT_SR, imageView8);

        // set up button listeners
        for (final int slot : SLOTS) {
            iconForSlot(slot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onSlotClicked(slot);
                }
            });
        }

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.startScan();
            }
        });
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.save();
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onDisconnectClicked();
            }
        });

        // Tints the indeterminate spinners white; getActivity is used here, so this assumes the
        // fragment is attached while its view is created.
        progressSave.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        progressDisconnect.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        return v;
    }

    @NonNull
    private ImageView iconForSlot(@Nullable Integer slot) {
        if (slot != null) {
            return loudspeakerIconsForSlot.get(slot);
        } else {
            return new ImageView(getActivity());
        }
    }

    @Override
    public void goBack() {
        // getFragmentManager is null when the fragment is not attached; in that case Back does
        // nothing.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
        presenter = new WirelessSpeakersPresenter(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Hands start-up work to the presenter each time the fragment becomes visible.
        presenter.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void alertSaveFailed() {
        // Posting to the main looper lets the presenter report a failed save from a background
        // thread; the dialog only offers OK, which closes it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setMessage(R.string.wisa_alert_text_save_failed)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // doing nothing
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void showDisconnectConfirmation(final int slot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // By the time the runnable runs the fragment may have been removed, and
                // getActivity would then be null, so the dialog is skipped.
                if (isAdded()) {
                    String secondLine = getActivity().getString(R.string.wisa_alert_disconnect_confirmation_message);
                    // Message is the speaker's display name followed by the confirmation text; an
                    // unknown slot gives an empty name, so the message starts with a space.
                    String msg = fullSpeakerName(slot) + " " + secondLine;
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setTitle(R.string.wisa_alert_disconnect_confirmation_title)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button disconnects; Cancel, Back or a tap
                                    // outside just close the dialog.
                                    presenter.doDisconnect(slot);
                                }
                            })
                            .setNegativeButton("CANCEL", null)
                            .show();
                }
            }
        });
    }

    /**
     * Second notice for a disconnect of the slot; it is informational, and OK only closes it.
     */
    @Override
    public void showDisconnectSecondConfirmation(final int slot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    String secondLine = getActivity().getString(R.string.wisa_alert_disconnect_confirmation_message2);
                    String msg = fullSpeakerName(slot) + " " + secondLine;
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing else to do
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    public void showRescanConfirmation() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setMessage(R.string.wisa_alert_rescan_confirmation_message)
                            .setPositiveButton(getString(R.string.wisa_button_scan), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A confirmed rescan goes to doRescan; the Cancel button
                                    // passes a null listener, so it just closes the dialog.
                                    presenter.doRescan();
                                }
                            })
                            .setNegativeButton(getString(R.string.button_cancel_update), null)
                            .show();
                }
            }
        });
    }

    @Override
    public void present() {
        // Every presenter change funnels through here, so a redraw always happens on the main
        // thread and only while the fragment is added.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    presentSelf();
                }
            }
        });
    }

    /**
     * Rebuilds the whole screen from the presenter: channel buttons, connector lines and icon
     * states first, then which panels and buttons show based on mode and scan state, and last the
     * save spinner.
     */
    private void presentSelf() {
        WirelessSpeakersModel model = presenter.getModel();
        // With zero channels the else branch hides all channel buttons and clears both connectors,
        // but icon states are still refreshed.
        if (model.getChannelCount() > 0) {
            {
                int i = 0;
                for (final FrameLayout button : buttonViewsRowOne) {
                    // Buttons past the row's size are hidden. For example, a top row of two
                    // channels shows buttons one and two and hides button three.
                    final int channelCount = model.getTopRow().size();
                    Extensions.makeConditionallyVisible(button, i < channelCount);
                    if (i < channelCount) {
                        buttonTextsRowOne.get(i).setText(String.valueOf(model.getTopRow().get(i)));
                        // Background style depends on two flags: whether this channel is the
                        // selected one, and whether a slot is already assigned to it.
                        button.setBackground(ContextCompat.getDrawable(getActivity(),
                                PresentationService.drawableStyleForChannel(
                                        model.getTopRow().get(i) == presenter.getSelectedChannel(),
                                        presenter.getModel().slotForChannel(model.getTopRow().get(i)) != null)
                        ));
                    }

                    // Hidden buttons still get a listener for channel 0; the loop rewires every
                    // button on each call so a listener never keeps a channel from an earlier
                    // model.
                    final Integer channelIndex = i < channelCount ? model.getTopRow().get(i) : 0;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            presenter.onChannelButtonClicked(channelIndex);
                        }
                    });

                    i++;
                }
            }
            {
                int i = 0;
                for (final FrameLayout button : buttonViewsRowTwo) {
                    final int channelCount = model.getBottomRow().size();
                    Extensions.makeConditionallyVisible(button, i < channelCount);
                    if (i < channelCount) {
                        buttonTextsRowTwo.get(i).setText(String.valueOf(model.getBottomRow().get(i)));
                        button.setBackground(ContextCompat.getDrawable(getActivity(),
                                PresentationService.drawableStyleForChannel(
                                        model.getBottomRow().get(i) == presenter.getSelectedChannel(),
                                        presenter.getModel().slotForChannel(model.getBottomRow().get(i)) != null)
                        ));
                    }
                    final Integer channelIndex = i < channelCount ? model.getBottomRow().get(i) : 0;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            presenter.onChannelButtonClicked(channelIndex);
                        }
                    });

                    i++;
                }
            }
            {
                // draw the connecting lines between speaker icons and channel buttons
                int i = 0;
                // Lines are cleared before adding, otherwise pairs from the previous call would
                // stay drawn after an assignment changes.
                topConnector.removeAll();
                for (Integer channelIndex : model.getTopRow()) {
                    Integer slot = model.slotForChannel(channelIndex);
                    if (slot != null) {
                        WirelessSpeakersPresenter.ConnectionPair pair = presenter.getAssignmentBeingProcessed();
                        // A line is animated while the presenter is still processing an assignment
                        // for this slot, and highlighted when its channel is the selected one.
                        boolean animated = pair != null && pair.slot == slot;
                        boolean active = channelIndex == presenter.getSelectedChannel();
                        // Top lines run from the speaker's attach point to the button's; the
                        // bottom connector below passes them in the reverse order.
                        topConnector.addPair(attachPointForPosition(slot),
                                attachPointForButton(model.getTopRow().size(), i), animated, active);
                    }
                    i++;
                }
                // Forces the connector to redraw with the new pairs.
                topConnector.invalidate();
            }
            {
                // draw the connecting lines between channel buttons and speaker icons
                int i = 0;
                bottomConnector.removeAll();
                for (Integer channelIndex : model.getBottomRow()) {
                    Integer slot = model.slotForChannel(channelIndex);
                    if (slot != null) {
                        WirelessSpeakersPresenter.ConnectionPair pair = presenter.getAssignmentBeingProcessed();
                        boolean animated = pair != null && pair.slot == slot;
                        boolean active = channelIndex == presenter.getSelectedChannel();
                        // Same as the top row but with the button point first, so these lines
                        // start at the bottom-row buttons.
                        bottomConnector.addPair(attachPointForButton(model.getBottomRow().size(), i),
                                attachPointForPosition(slot), animated, active);
                    }
                    i++;
                }
                bottomConnector.invalidate();
            }
            {
                // An icon shows as connected when the model has a channel for its slot.
                for (int slot : SLOTS) {
                    PresentationService.updateLoudspeakerIconState(iconForSlot(slot), slot,
                            presenter.getModel().channelIndexForSlot(slot) != null);
                }
            }

        } else {
            for (FrameLayout button : buttonViewsRowOne) {
                button.setVisibility(View.GONE);
            }
            for (FrameLayout button : buttonViewsRowTwo) {
                button.setVisibility(View.GONE);
            }
            {
                topConnector.removeAll();
                topConnector.invalidate();
                bottomConnector.removeAll();
                bottomConnector.invalidate();
            }
            {
                for (int slot : SLOTS) {
                    PresentationService.updateLoudspeakerIconState(iconForSlot(slot), slot,
                            presenter.getModel().channelIndexForSlot(slot) != null);
                }
            }
        }

        // Back is visible by default; only the FOUND case below may hide it again.
        buttonBack.setVisibility(View.VISIBLE);
        // MODIFY mode takes precedence over scan state: the speaker layout, Scan and Disconnect
        // show, and messages, scan progress and Done are hidden.
        if (presenter.getMode().isInMode(WirelessSpeakersPresenter.OperationMode.MODIFY)) {
            {
                messageField.setVisibility(View.GONE);
                progressField.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                speakersField.setVisibility(View.VISIBLE);
                buttonScan.setVisibility(View.VISIBLE);
                buttonDone.setVisibility(View.GONE);
                buttonDisconnect.setVisibility(View.VISIBLE);
                // A selected channel number above zero colours Disconnect red; with no selection
                // it is gray.
                if (presenter.getSelectedChannel() > 0) {
                    buttonDisconnect.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_shape_red));
                } else {
                    buttonDisconnect.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_shape_gray));
                }
                // The disconnect spinner follows the presenter's removing flag.
                Extensions.makeConditionallyVisible(progressDisconnect, presenter.isRemovingInProgress());
            }
        } else if (presenter.getScanState().getCurrent() != null) {
            buttonDisconnect.setVisibility(View.GONE);
            switch (presenter.getScanState().getCurrent()) {
                // Before any scan, only the hint text and the Scan button are shown.
                case NOT_STARTED:
                    progressField.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    messageField.setVisibility(View.VISIBLE);
                    messageText.setText(getActivity().getResources().getString(R.string.wisa_text_before_scan));
                    speakersField.setVisibility(View.GONE);
                    buttonScan.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.GONE);
                    break;
                // While scanning, the progress panel replaces the message and speaker panels, and
                // Scan stays visible.
                case RUNNING:
                    progressField.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    messageField.setVisibility(View.GONE);
                    speakersField.setVisibility(View.GONE);
                    buttonScan.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.GONE);
                    break;
                // NO_RESULTS and FAILED use the same layout as NOT_STARTED, with a different
                // message text.
                case NO_RESULTS:
                    progressField.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    messageField.setVisibility(View.VISIBLE);
                    messageText.setText(getActivity().getResources().getString(R.string.wisa_text_scan_nothing_found));
                    speakersField.setVisibility(View.GONE);
                    buttonScan.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.GONE);
                    break;
                case FAILED:
                    progressField.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    messageField.setVisibility(View.VISIBLE);
                    messageText.setText(getActivity().getResources().getString(R.string.wisa_text_scan_failed));
                    speakersField.setVisibility(View.GONE);
                    buttonScan.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.GONE);
                    break;
                // After a successful scan the speaker panel replaces the message, and Scan is
                // hidden.
                case FOUND:
                    progressField.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    messageField.setVisibility(View.GONE);
                    speakersField.setVisibility(View.VISIBLE);
                    buttonScan.setVisibility(View.GONE);
                    buttonDone.setVisibility(View.VISIBLE);
                    // Once at least one connection exists, Back is hidden and an orange Done is
                    // the way out, which triggers save; with no connections Done is hidden and
                    // Back returns.
                    if (model.getConnectionCount() > 0) {
                        buttonBack.setVisibility(View.GONE);
                        buttonDone.setVisibility(View.VISIBLE);
                        buttonDone.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_shape_orange));
                    } else {
                        buttonBack.setVisibility(View.VISIBLE);
                        buttonDone.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // The save spinner follows the presenter's saving flag in every mode and scan state.
        Extensions.makeConditionallyVisible(progressSave, presenter.isSavingInProgress());
    }

    /**
     * Horizontal attach point of a speaker icon on the connector's scale: left slots (FL, SL) give
     * 15, C and LFE give 50, right slots (FR, SR) give 85; null or any other slot gives 0.
     */
    private int attachPointForPosition(@Nullable Integer position) {
        int x = 0;
        if (position != null) {
            switch (position) {
                case WISAController.SLOT_C:
                case WISAController.SLOT_LFE: x = 50; break;
                case WISAController.SLOT_FL:
                case WISAController.SLOT_SL: x = 15; break;
                case WISAController.SLOT_FR:
                case WISAController.SLOT_SR: x = 85; break;
            }
        }
        return x;
    }

    /**
     * Display name for a slot from string resources; any slot not listed gives an empty string,
     * not null.
     */
    @NonNull
    private String fullSpeakerName(int slot) {
        String loudspeakerLabel = "";
        if (slot == WISAController.SLOT_FL) {
            loudspeakerLabel = getResources().getString(R.string.speaker_l);
        } else if (slot == WISAController.SLOT_C) {
            loudspeakerLabel = getResources().getString(R.string.speaker_c);
        } else if (slot == WISAController.SLOT_FR) {
            loudspeakerLabel = getResources().getString(R.string.speaker_r);
        } else if (slot == WISAController.SLOT_SL) {
            loudspeakerLabel = getResources().getString(R.string.speaker_sl);
        } else if (slot == WISAController.SLOT_SR) {
            loudspeakerLabel = getResources().getString(R.string.speaker_sr);
        } else if (slot == WISAController.SLOT_LFE) {
            loudspeakerLabel = getResources().getString(R.string.speaker_lfe);
        }
        return loudspeakerLabel;
    }

    /**
     * Attach point of the button at index x in a row of the given size: one button gives 50; two
     * give 35 for index 0 and 65 otherwise; any other count gives 30, 50 or 70 for index 0, 1 and
     * higher. For example, a row of three with index 2 gives 70.
     */
    private int attachPointForButton(int overallCountInRow, int x) {
        int y = 50;
        switch (overallCountInRow) {
            case 1:
                y = 50; break;
            case 2:
                y = x == 0 ? 35 : 65;
                break;
            default:
                y = x == 0 ? 30 : (x == 1 ? 50 : 70);
                break;
        }
        return y;
    }
}
