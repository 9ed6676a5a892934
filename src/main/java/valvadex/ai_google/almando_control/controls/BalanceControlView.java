package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.BasicIntegerValueBroker;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.services.PresentationService;

import java.util.Observable;
import java.util.Observer;

public class BalanceControlView extends LinearLayout implements Observer {
    private static final String TAG = "BalanceControlView";

    private AppCompatSeekBar slider;

    private String sliderKey;

    private Integer sliderMin = 0;
    private Integer sliderMax = 100;
    private Integer sliderDivider = 1;
    private DeviceData.IntegerValueBroker sliderValueBroker;

    private boolean userMovesTheSlider = false;

    public interface UserInteractionListener {
        void onUserInteractionStarted();
        void onUserInteractionFinished();
    }

    private UserInteractionListener userInteractionListener = null;

    public void setUserInteractionListener(UserInteractionListener userInteractionListener) {
        this.userInteractionListener = userInteractionListener;
    }

    private Integer sliderRange() {
        return sliderMax-sliderMin;
    }


    // Get current value from actual slider position
    private Integer realValue(Integer sliderValue) {
        // Inverse of positionFromValue. With min -100, max 100 and divider 10, position 150 gives
        // (-100+150)/10 = 5. Integer division truncates toward zero, so position 95 gives 0.
        return ((sliderMin+sliderValue)/sliderDivider);
    }

    // Get current slider position from actual value
    private Integer positionFromValue(Integer value) {
        // Clamps the value to min/divider..max/divider before mapping back, so an out-of-range
        // device value pins the thumb at an end. Value 5 in the example above gives 5*10+100 =
        // 150.
        Integer sliderMinReal =  sliderMin/sliderDivider;
        Integer sliderMaxReal =  sliderMax/sliderDivider;
        value=(value<sliderMinReal) ? sliderMinReal:value;
        value=(value>sliderMaxReal) ? sliderMaxReal:value;
        return (value*sliderDivider)-sliderMin;
    }


    private String formattedValue(Integer value) {
        // by now, use decibels as default and only allowed unit
        return ""+value+" dB";
    }

    public BalanceControlView(Context context) {
        super(context);
        initializeViews(context);
    }

    public BalanceControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int m = a.getIndex(i);
            switch (m)
            {
                // Cases are indices into R.styleable.SliderView, so they follow the attribute
                // order declared there.
                case 0: // slider key
                    sliderKey = a.getString(m);
                    break;
                case 1: // minimum value
                    sliderMin = a.getInteger(m, 0);
                    break;
                case 2: // maximum value
                    sliderMax=a.getInteger(m, 0);
                    break;
                case 3: // value divider
                    sliderDivider=a.getInteger(m, 0);
                    break;
            }
        }
        a.recycle();

        // Built after the attributes are read, so it uses the configured key.
        sliderValueBroker=new BasicIntegerValueBroker(sliderKey);

        slider.setMax(sliderRange());
        // One keyboard step moves by divider positions, which is one unit of the real value.
        slider.setKeyProgressIncrement(sliderDivider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userMovesTheSlider = true;
                if (userInteractionListener!=null) userInteractionListener.onUserInteractionStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userMovesTheSlider = false;
                if (userInteractionListener!=null) userInteractionListener.onUserInteractionFinished();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int selectedPosition, boolean fromUser) {
                // Only user drags are propagated. setProgress from updateContent also fires this
                // callback, with fromUser false, so device values are not echoed back.
                if (fromUser && sliderValueBroker!=null) {
                    sliderValueBroker.propagateValue(realValue(selectedPosition));
                }
            }
        });


        updateContent();

        // Ensure that, from now on, updates to the active device will trigger update callbacks
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);
    }

    /**
     * Like the one-argument constructor, this one reads no attributes, creates no broker and
     * registers no observer here, so the slider never follows the device.
     */
    public BalanceControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public void setUseIndex(boolean useIndex) {
        if (sliderValueBroker!=null && sliderValueBroker instanceof BasicIntegerValueBroker) {
            ((BasicIntegerValueBroker) sliderValueBroker).setUseIndex(useIndex);
        }
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.balance_control_view, this);

        slider = findViewById(R.id.slider);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void updateContent() {
        slider.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(PresentationService.getInstance().globalTintColor(), PorterDuff.Mode.MULTIPLY));
        slider.getThumb().setColorFilter(new PorterDuffColorFilter(PresentationService.getInstance().globalTintColor(), PorterDuff.Mode.MULTIPLY));

        // While the user is dragging, device updates leave the thumb alone so it does not jump
        // under the finger.
        if (sliderValueBroker!=null && !userMovesTheSlider) {
            Integer newPosition = sliderValueBroker.obtainValue();
            slider.setProgress(positionFromValue(newPosition));
        }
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

    /**
     * The device notifies the events.
     * Current implementation reacts on DEVICE_CHANGED and DEVICE_READY by setting the slider to a
     * value obtained by the value broker.
     *
     * @param observable The object (= device) that is being observed.
     * @param event a DeviceStateEvent.
     */
    @Override
    public void update(Observable observable, Object event) {
        // The event is cast to DeviceStateEvent, so a device must only notify with such events.
        if (observable instanceof AlmandoDevice) {
            // The object is a device.
            if (((AlmandoDevice.DeviceStateEvent) event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                updateContent();
            } else if (((AlmandoDevice.DeviceStateEvent) event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_READY)) {
                updateContent();
            }
        }
    }
}
