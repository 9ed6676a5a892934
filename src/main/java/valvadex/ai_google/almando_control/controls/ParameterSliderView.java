/*
 * Shows a titled seek bar with labels for its lowest and highest values, and binds it to one
 * integer device value through a broker created from a string key and an optional input source.
 * Layout attributes set the key, the range, the divider, the step, the title, the units, the plus
 * sign and the number of decimals. Bar positions map to stored values through the step, and stored
 * values map to shown values through the divider. User drags are sent to the broker. Device change
 * and ready events, and attaching to a window, read the value back into the bar, except while a
 * drag is in progress. The view observes the current device from the attribute constructor and on
 * attach, and stops observing on detach.
 */
package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.BasicIntegerValueBroker;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.PresentationService;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

public class ParameterSliderView extends LinearLayout implements Observer {

    /**
     * Told when a touch drag on the seek bar begins and ends; progress changes in between are not
     * reported through it.
     */
    public interface UserInteractionListener {
        void onUserInteractionStarted();
        void onUserInteractionFinished();
    }

    private static final String TAG = "ParameterSliderView";

    // Views
    private TextView valueLeft;
    private TextView valueRight;
    private TextView valueTitle;
    private AppCompatSeekBar slider;

    // Params
    private String titleBase = "";
    private String units = "";
    /**
     * Puts a leading + only on values above zero; zero and negative values are shown without it.
     */
    private Boolean showPlus = false;
    /**
     * Used as both the minimum and the maximum number of fraction digits, so every value shows
     * exactly this many decimals.
     */
    private Integer decimalPlaces = 0;

    // Slider data
    private String sliderKey;
    private DeviceData.IntegerValueBroker sliderValueBroker;
    /**
     * Stored-value distance between neighbouring bar positions; stored values are divided by it,
     * truncating toward zero, to get bar units.
     */
    private Integer sliderStep = 1;
    private Integer sliderMin = 0;
    private Integer sliderMax = 100;
    private Integer sliderDivider = 1; // stored values are divided by it for display
    /**
     * Set between the start and the end of a touch drag; while it is set, updateContent leaves the
     * bar and the title alone so a device refresh does not move the thumb under the finger.
     */
    private boolean userMovesTheSlider = false;

    // Interactions
    private UserInteractionListener userInteractionListener = null;

    /**
     * Only inflates the child views; no attributes, broker or seek bar listener are set up on this
     * path.
     */
    public ParameterSliderView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ParameterSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);

        // Switch cases are indices in the SliderView styleable; getIndexCount and getIndex cover
        // only attributes that are actually set, so omitted ones keep the field defaults.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.SliderView);

        final int N = sa.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = sa.getIndex(i);
            switch (attr) {
                case 0:
                    // Creates the broker for the key with no input source.
                    replaceSliderKey(sa.getString(attr), null);
                    break;
                case 1:
                    sliderMin = sa.getInteger(attr, 0);
                    break;
                case 2:
                    sliderMax = sa.getInteger(attr, 100);
                    break;
                case 3:
                    sliderDivider = sa.getInteger(attr, 1);
                    break;
                case 4:
                    sliderStep = sa.getInteger(attr, 1);
                    break;
            }
        }
        // The TypedArray goes back to the pool before sa is reused for the second styleable.
        sa.recycle();

        sa = context.obtainStyledAttributes(attrs, R.styleable.ParameterSliderView);

        final int M = sa.getIndexCount();
        for (int i = 0; i < M; ++i) {
            int attr = sa.getIndex(i);
            switch (attr) {
                case 0:
                    titleBase = sa.getString(attr);
                    break;
                case 1:
                    units = sa.getString(attr);
                    break;
                case 2:
                    showPlus = sa.getBoolean(attr, false);
                    break;
                case 3:
                    decimalPlaces = sa.getInteger(attr, 0);
                    break;
            }
        }
        sa.recycle();

        // Runs after both attribute passes because it needs the final min, max and step. Example:
        // min -100, max 100, step 5 give -20 and 20 in bar units, so the bar spans 0..40.
        slider.setMax(sliderValueFromStored(sliderMax) - sliderValueFromStored(sliderMin));

        // Setup Slider change listener
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // User has released the bar, continue to update status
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
                // Update title with the current position
                updateTitleFromStored(storedValueFromPosition(progress));


                // If user has moved this slider let's update the device
                if (fromUser && sliderValueBroker != null) {
                    // Only user moves are sent, so setProgress from updateContent refreshes the
                    // title without sending the value back to the device. Position 10 in the
                    // example range sends (-20 + 10) * 5 = -50.
                    sliderValueBroker.propagateValue(storedValueFromPosition(progress));
                }
            }
        });

        // Shows the broker's current value, or only the title base when no key attribute was
        // given.
        updateContent();

        // Registers for device events at once; onAttachedToWindow registers again and
        // onDetachedFromWindow removes the registration.
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
    }

    /**
     * Like the one-argument constructor, this only inflates the views.
     */
    public ParameterSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeViews(context);
    }

    /**
     * Replaces any earlier listener; null turns the callbacks off.
     */
    public void setUserInteractionListener(UserInteractionListener userInteractionListener) {
        this.userInteractionListener = userInteractionListener;
    }

    /**
     * Update key of the control and it`s broker, sets input source if required
     *
     * @param key    control key
     * @param source input source, may be null
     * @return true if something was changed
     */
    private boolean replaceSliderKey(@Nullable String key, @Nullable InputSource source) {

        // Check if key changed at first
        Boolean keyHasChanged = ((sliderKey == null) && (key != null)) ||
                ((sliderKey != null) && (key == null)) ||
                ((sliderKey != null) && !sliderKey.equalsIgnoreCase(key));

        // Source changed - we check at broker
        InputSource currentSource = null;
        // The source is read back from the broker, so with no broker the current source counts as
        // null.
        if ((sliderValueBroker != null) && (sliderValueBroker.getSource() != null)) {
            currentSource = sliderValueBroker.getSource();
        }

        // Sources are compared by reference. A null source differs from a broker that carries one,
        // so setSliderKey(key) on a broker bound to a source rebuilds it. Keys are compared
        // ignoring case, so a key that differs only in case keeps the existing broker.
        Boolean sourceHasChanged = (currentSource != source);
        boolean changed = false;

        if (keyHasChanged || sourceHasChanged) {
            // Update slider key and broker
            sliderKey = key;
            // The old broker is dropped together with any setUseIndex flag set on it; a null key
            // leaves no broker, and updateContent then shows only the title base.
            sliderValueBroker = null;

            if (sliderKey != null) {
                sliderValueBroker = new BasicIntegerValueBroker(sliderKey, source);

            }

            changed = true;
        }
        return changed;
    }

    /**
     * Binds without an input source; updateContent runs only when the key or the source actually
     * changed.
     */
    public void setSliderKey(@Nullable String key) {
        if (replaceSliderKey(key, null)) {
            // Update appearance
            updateContent();
        }
    }

    /**
     * Set slider key and bind it to the specific input source
     *
     * @param key
     * @param source may be null
     */
    public void setSliderKey(@Nullable String key, @Nullable InputSource source) {
        if (replaceSliderKey(key, source)) {
            // Update appearance
            updateContent();
        }
    }

    /**
     * Shown value: stored 25 with divider 10 gives 2.5.
     */
    private Double realValueFromStored(Integer storedValue) {
        return (storedValue / (double) sliderDivider); // Just divide
    }

    /**
     * Converts stored units to bar units by dividing by the step; the int cast truncates toward
     * zero, so with step 5 a stored 7 gives 1 and a stored -7 gives -1.
     */
    private Integer sliderValueFromStored(Integer storedValue) {
        double div = storedValue / (double) sliderStep;
        return (int) div; // Just divide
    }

    private Integer storedValueFromPosition(Integer sliderPosition) {
        // Inverse mapping: the position plus the minimum in bar units, multiplied back by the
        // step, so results are always multiples of the step.
        return (sliderValueFromStored(sliderMin) + sliderPosition) * sliderStep;
    }

    private Integer positionFromStoredValue(Integer storedValue) {
        Integer min = sliderValueFromStored(sliderMin);
        Integer max = sliderValueFromStored(sliderMax);

        Integer value = sliderValueFromStored(storedValue);
        // Values outside the range are pinned to the ends so the progress stays valid. With min
        // -100, max 100 and step 5, a stored 150 gives 30, which is clamped to 20, giving position
        // 40.
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }

        return value - min;
    }

    private String formattedValue(Double realValue) {
        // Uses the default locale, so the decimal and grouping separators follow the device
        // settings.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(decimalPlaces);
        nf.setMaximumFractionDigits(decimalPlaces);

        String strValue = nf.format(realValue);

        // Example: 2.5 with one decimal, showPlus on and units "dB" gives "+2.5 dB"; an empty
        // units string still leaves the trailing space.
        return "" + (showPlus && (realValue > 0) ? "+" : "") + strValue + " " + units;
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adds the layout's children directly to this LinearLayout; the lookups below rely on the
        // ids in that layout.
        inflater.inflate(R.layout.parameter_slider_view, this);

        // Views
        valueLeft = (TextView) findViewById(R.id.valueLeft);
        valueRight = (TextView) findViewById(R.id.valueRight);
        valueTitle = (TextView) findViewById(R.id.valueTitle);
        slider = (AppCompatSeekBar) findViewById(R.id.slider);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void updateTitleFromStored(Integer storedValue) {
        valueTitle.setText(titleBase + ": " + formattedValue(realValueFromStored(storedValue)));
    }

    /**
     * Only stores the text; the title shows it after the next updateContent or progress change.
     */
    public void updateTitleBase(String newBase) {
        titleBase = newBase;
    }

    // Updates slider position and text values
    public void updateContent() {
        // Left and right values
        valueLeft.setText(formattedValue(realValueFromStored(sliderMin)));
        // The end labels use only the divider, not the step, so they show the configured min and
        // max exactly even when these are not multiples of the step.
        valueRight.setText(formattedValue(realValueFromStored(sliderMax)));

        // Update slider color
        updateSliderColor();

        if (sliderValueBroker != null) {
            // Skipped during a drag; after release the bar catches up on the next device event or
            // attach.
            if (userMovesTheSlider == false) {
                Integer storedValue = sliderValueBroker.obtainValue();
                // Need to change position without update the unit
                slider.setProgress(positionFromStoredValue(storedValue));

                // Runs after setProgress, whose progress callback may have written a title rounded
                // to the step; this leaves the exact stored value on screen.
                updateTitleFromStored(storedValue);
            }
        } else {
            valueTitle.setText(titleBase + ": ");
        }
    }

    private void updateSliderColor() {
        int tintColor;
        // Disabled sliders are drawn in silver, enabled ones in the app-wide tint.
        if (isEnabled()) {
            tintColor = PresentationService.getInstance().globalTintColor();
        } else {
            tintColor = PresentationService.getInstance().getPaletteColor(R.color.silver);
        }

        // MULTIPLY scales the drawable's own colours by the tint instead of replacing them.
        slider.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(tintColor , PorterDuff.Mode.MULTIPLY));
        slider.getThumb().setColorFilter(
                new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Set this slider would use index (position) instead value
     *
     * @param use true to use index
     */
    public void setUseIndex(boolean use) {
        // Acts only on the broker that exists now. If this is called before a key is set, nothing
        // happens, and a later key or source change builds a new broker without the flag.
        if ((sliderValueBroker != null) && (sliderValueBroker instanceof BasicIntegerValueBroker)) {
            BasicIntegerValueBroker basicIntValueBroker = (BasicIntegerValueBroker) sliderValueBroker;
            basicIntValueBroker.setUseIndex(use);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first because updateSliderColor reads isEnabled().
        super.setEnabled(enabled);

        // Enable slider view and text
        slider.setEnabled(enabled);
        valueTitle.setTextColor(enabled ? PresentationService.getInstance().getPaletteColor(R.color.mainDark) :
                PresentationService.getInstance().getPaletteColor(R.color.silver));
        valueLeft.setTextColor(enabled ? PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor) :
                PresentationService.getInstance().getPaletteColor(R.color.silver));
        valueRight.setTextColor(enabled ? PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor) :
                PresentationService.getInstance().getPaletteColor(R.color.silver));

        // Update slider color
        updateSliderColor();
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
