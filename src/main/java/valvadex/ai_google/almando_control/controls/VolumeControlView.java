/*
 * Shows a volume slider and a mute/play icon, each bound to a device value through a broker. The
 * slider uses an integer broker keyed by the slider key; when a button key is given, tapping the
 * icon toggles a boolean broker. Bar positions map to values as min plus position times divider,
 * and the text shows the value divided by the divider, in dB. Drags are written through the broker
 * at once. Device change and ready events, and attaching to a window, read both brokers again,
 * re-tint the controls and hide them when the current input source has app volume control set to
 * 1.
 */
package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.BasicBoolValueBroker;
import valvadex.ai_google.almando_control.device.BasicIntegerValueBroker;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.PresentationService;

import java.util.Observable;
import java.util.Observer;

public class VolumeControlView extends LinearLayout implements Observer {

    /**
     * Told when a touch drag on the seek bar begins and ends.
     */
    public interface UserInteractionListener {
        void onUserInteractionStarted();
        void onUserInteractionFinished();
    }

    private static final String TAG = "VolumeControlView";

    // Views
    private ImageView rightIcon;
    private TextView valueText;
    private AppCompatSeekBar slider;

    // Slider data
    private String sliderKey;
    private DeviceData.IntegerValueBroker sliderValueBroker;
    private Integer sliderMin = 0;
    private Integer sliderMax = 100;
    private Integer sliderDivider = 1; //displays slider values as int portion

    /**
     * Set during a touch drag so updateContent does not move the thumb under the finger.
     */
    private boolean userMovesTheSlider = false;

    // Button data
    private String buttonKey;
    private DeviceData.BoolValueBroker buttonValueBroker;

    private String forceHideKey = null; // Force hiding is checked only if not null

    // Interactions
    private UserInteractionListener userInteractionListener = null;

    /**
     * Only inflates the views; no brokers, listeners or range are set up on this path.
     */
    public VolumeControlView(Context context) {
        super(context);

        initializeViews(context);
    }

    public VolumeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeViews(context);

        // Only the first four SliderView indices are read; a fifth index, used as the step
        // elsewhere, is ignored here.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        final int N = sa.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = sa.getIndex(i);
            switch (attr) {
                case 0:
                    sliderKey = sa.getString(attr);
                    break;
                case 1:
                    sliderMin = sa.getInteger(attr, 0);
                    break;
                case 2:
                    sliderMax = sa.getInteger(attr, 0);
                    break;
                case 3:
                    // The divider must end up non-zero, because sliderRange divides by it with
                    // integer division.
                    sliderDivider = sa.getInteger(attr, 0);
                    break;
            }
        }
        sa.recycle();

        sa = context.obtainStyledAttributes(attrs, R.styleable.VolumeControlView);
        final int M = sa.getIndexCount();
        for (int i = 0; i < M; ++i) {
            int attr = sa.getIndex(i);
            switch (attr) {
                case 0:
                    buttonKey = sa.getString(attr);
                    break;
                case 1:
                    forceHideKey = sa.getString(attr);
                    break;
            }
        }
        sa.recycle();

        // Without a button-key attribute there is no button broker, so the icon keeps its layout
        // image and taps do nothing.
        if (buttonKey != null) {
            buttonValueBroker = new BasicBoolValueBroker(buttonKey);
            boolean state = buttonValueBroker.obtainValue();
            updateImageState(state);
        }

        // Built after the attribute pass so it uses the parsed key.
        sliderValueBroker = new BasicIntegerValueBroker(sliderKey);

        // Example: min -800, max 0 and divider 10 give a bar of 0..80.
        slider.setMax(sliderRange());

        // Configure interraction listeners
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userMovesTheSlider = false;
                if (userInteractionListener != null) {
                    userInteractionListener.onUserInteractionFinished();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userMovesTheSlider = true;
                if (userInteractionListener != null) {
                    userInteractionListener.onUserInteractionStarted();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Text
                valueText.setText(formattedValue(realValue(progress)));

                // Only user moves are written, so setProgress in updateContent does not send
                // device values back. Position 30 in the example writes -800 + 300 = -500.
                if (fromUser && (sliderValueBroker != null)) {
                    Integer realValue = realValue(progress);
                    sliderValueBroker.propagateValue(realValue);
                }
            }
        });

        // Mute / play pressed
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonValueBroker != null) {
                    // Toggles from the broker's current value, not from the icon; the icon itself
                    // changes only when updateContent runs next.
                    boolean newValue = !buttonValueBroker.obtainValue();
                    buttonValueBroker.propagateValue(newValue);

                    AppLog.d(TAG, "onClick", "Propagate to " + (newValue ? "ON" : "OFF"));
                }
            }
        });

        updateContent();

        // Registers for device events at once; attach registers again and detach removes the
        // registration.
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
    }

    /**
     * Like the one-argument constructor, this only inflates the views.
     */
    public VolumeControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Takes effect only on the next device event or attach, since updateContent otherwise runs
     * only at construction.
     */
    public void setForceHideKey(String newForceHideKey) {
        forceHideKey = newForceHideKey;
    }

    public void setUserInteractionListener(UserInteractionListener userInteractionListener) {
        this.userInteractionListener = userInteractionListener;
    }

    private void updateImageState(boolean state) {
        // false shows the play icon and true shows the mute icon.
        if (!state) {
            rightIcon.setImageDrawable(ContextCompat.getDrawable(rightIcon.getContext(), R.drawable.play_icon));
        } else {
            rightIcon.setImageDrawable(ContextCompat.getDrawable(rightIcon.getContext(), R.drawable.mute_icon));
        }
    }

    /**
     * Integer division truncates: min 0, max 95 and divider 10 give 9, so the highest reachable
     * value is 90.
     */
    private Integer sliderRange() {
        //TODO: Config it!
        return (sliderMax - sliderMin) / sliderDivider;
    }

    /**
     * Each position step adds divider units, so results are always min plus a multiple of the
     * divider.
     */
    private Integer realValue(Integer sliderPosition) {
        //TODO: Config it!
        return sliderPosition * sliderDivider + sliderMin;
    }

    private Integer positionFromValue(Integer value) {
        // Divides before clamping, and the cast truncates toward zero, so -805 with min -800 and
        // divider 10 gives -0.5 and then 0; values beyond the range are pinned to 0 or to
        // sliderRange.
        Integer position = (int) ((value - sliderMin) / (double) sliderDivider);

        if (position < 0) {
            position = 0;
        }
        if (position > sliderRange()) {
            position = sliderRange();
        }
        return position;
    }

    /**
     * Shows the value in divider units, truncated toward zero: -500 with divider 10 gives "-50
     * dB", and -55 gives "-5 dB".
     */
    private String formattedValue(Integer realValue) {
        //TODO: Config it!
        return ((int) (realValue / (double) sliderDivider)) + " dB";
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adds the layout's children directly to this LinearLayout; the lookups below rely on its
        // ids.
        inflater.inflate(R.layout.volume_control_view, this);

        // Views
        valueText = (TextView) findViewById(R.id.valueText);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        slider = (AppCompatSeekBar) findViewById(R.id.slider);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Only whether forceHideKey is null matters, not its text. Hiding then depends on the current
     * source's app volume control value being 1; with no current source the controls stay shown.
     */
    public Boolean isForceHidden() {
        if (forceHideKey != null) {
            boolean ignore = false;
            InputSource currentInputSource = DeviceConnector.getInstance().getCurrentDevice().getCurrentInputSource();
            if (currentInputSource != null) {
                Integer extVolumeControl = DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getNumberSourceValue(currentInputSource.getType(), Configuration.KEY_INPUT_APP_VOLUME_CONTROL);

                if (extVolumeControl == 1) {
                    ignore = true;
                }
            }

            return ignore;
        }
        return false;
    }


    // Updates slider position and text values
    private void updateContent() {

        // Colours always use the global tint, with no separate disabled look.
        rightIcon.setColorFilter(PresentationService.getInstance().globalTintColor());

        // Set control colors
        slider.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(PresentationService.getInstance().globalTintColor(), PorterDuff.Mode.MULTIPLY));
        slider.getThumb().setColorFilter(
                new PorterDuffColorFilter(PresentationService.getInstance().globalTintColor(), PorterDuff.Mode.MULTIPLY));

        // Visual button state
        if (buttonValueBroker != null) {
            boolean state = buttonValueBroker.obtainValue();
            updateImageState(state);
        }

        // Update slider only if we do not move it at the moment
        if (sliderValueBroker != null) {
            // Skipped during a drag; the bar catches up on the next device event or attach after
            // release.
            if (userMovesTheSlider == false) {
                Integer value = sliderValueBroker.obtainValue();

                Integer position = positionFromValue(value);

                // Need to change position without update the unit
                slider.setProgress(position);
            }
        }


        // Update visibility
        int visibility = INVISIBLE;
        // INVISIBLE keeps the control's space in the layout, so the row does not shift when it is
        // hidden.
        if (!isForceHidden()) {
            visibility = VISIBLE;
        }
        slider.setVisibility(visibility);

        visibility = VISIBLE;
        // The icon follows the same rule, so the slider and the icon are hidden or shown together.
        if (isForceHidden()) {
            visibility = INVISIBLE;
        }
        rightIcon.setVisibility(visibility);
    }


    /**
     * Observes the device only while attached, so the views of a closed screen are let go. Values
     * that changed while detached are shown again on attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
        updateContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DeviceConnector.getInstance().getCurrentDevice().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Parse events coming from the device to the view
        if (observable instanceof AlmandoDevice) {
            // The notification argument is expected to be a DeviceStateEvent; other event kinds
            // leave the view unchanged.
            AlmandoDevice.DeviceStateEvent deviceStateEvent = (AlmandoDevice.DeviceStateEvent) o;
            if (deviceStateEvent.equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                updateContent();
            } else if (deviceStateEvent.equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                updateContent();
            }
        }
    }
}
