package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.BasicBoolValueBroker;
import valvadex.ai_google.almando_control.device.DeviceData;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.services.PresentationService;

import java.util.Observable;
import java.util.Observer;

public class OnOffParameterView extends LinearLayout implements Observer {
    private static final String TAG = "OnOffParameterView";

    /**
     * <H2>Notification from control view to upper layer</H2>
     * Control view notifies the upper layer that the value contained the backing widget has been
     * updated by the user. The delivery is performed via the externally provided listener.
     */
    public interface OnCheckChangedByUserListener {
        /**
         * This is called when the value of the widget is changed.
         * This is called <b>only</b> when the checkbox value is changed because the user changed it,
         * <b>not</b> when the value is changed because of {@link OnOffParameterView#updateContent()}
         * executed inside the implementation.
         * @param checked current value after the update
         */
        void onCheckChanged(boolean checked);
    }

    private TextView name;
    private TextView note;
    private CheckBox checkbox;
    private FrameLayout checkFrame;

    private boolean reverseLogic=false;

    public boolean isReverseLogic() {
        return reverseLogic;
    }

    public void setReverseLogic(boolean reverseLogic) {
        this.reverseLogic = reverseLogic;
    }

    private boolean doNotReactOnCheckBoxChange;

    private String key;
    private DeviceData.BoolValueBroker valueBroker;

    private OnOffParameterView.OnCheckChangedByUserListener onCheckChangedByUserListener;

    public OnOffParameterView(Context context) {
        super(context);
        initializeViews(context);
    }

    public OnOffParameterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OnOffParameterView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int m = a.getIndex(i);
            switch (m)
            {
                case 0: // parameter name
                    name.setText(a.getString(m));
                    break;
                case 1: // key
                    // Sets the key with no source; the broker is created here when the key
                    // attribute is present.
                    replaceKey(a.getString(m), null);
                    break;
                case 2: // note
                    note.setText(a.getString(m));
                    note.setVisibility(VISIBLE);
                    break;
            }
        }
        a.recycle();

        // Ensure that, from now on, updates to the active device will trigger update callbacks
        DeviceConnector.getInstance().getCurrentDevice().addObserver(this);

        // Runs after the attributes are read, so the checkbox reflects the configured key's value.
        updateContent();
    }

    /**
     * Like the one-argument constructor, this reads no attributes and does not register as
     * observer here; it observes only while attached.
     */
    public OnOffParameterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Replacing the broker does not refresh the checkbox by itself.
     */
    public void setValueBroker(DeviceData.BoolValueBroker valueBroker) {
        this.valueBroker = valueBroker;
    }

    public void setOnCheckChangedByUserListener(OnOffParameterView.OnCheckChangedByUserListener listener) {this.onCheckChangedByUserListener=listener;}

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.onoff_view, this);

        name = findViewById(R.id.onOffViewParameterName);
        note = findViewById(R.id.onOffViewParameterNote);

        checkbox = findViewById(R.id.onOffCheckBox);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                /* The state of the CheckBox has been changed either by the user or by updateContent().
                * doNotReactOnCheckBoxChange is set during programmatic updates, so that only
                * user changes are propagated to the value broker and the listener. */
                if (!doNotReactOnCheckBoxChange) {
                    // With reverseLogic the checkbox shows the inverse of the stored value and
                    // writes the inverse back: a stored true shows unchecked, and checking it
                    // stores false.
                    if (valueBroker!=null) valueBroker.propagateValue(isReverseLogic() ? !b : b);
                    if (onCheckChangedByUserListener!=null) onCheckChangedByUserListener.onCheckChanged(isReverseLogic() ? !b : b);
                }
            }
        });

        // The frame within which the checkbox is contained does not naturally respond to click. Propagate them.
        checkFrame=findViewById(R.id.onOffFrame);
        checkFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling here goes through the change listener with the flag clear, so a frame
                // tap counts as a user change and is propagated. A disabled view ignores it.
                if (isEnabled()) checkbox.setChecked(!checkbox.isChecked());
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setParameterName(@NonNull String cName) {
        name.setText(cName);
    }

    private boolean replaceKey(@Nullable String newKey, @Nullable InputSource newSource) {
        // Keys compare case-insensitively, and null differs from any key. Sources compare by
        // reference.
        boolean keyChanged = (key==null && newKey!=null) ||
                (key!=null && newKey==null) ||
                (key!=null && !key.equalsIgnoreCase(newKey));
        InputSource currentSource =
                (valueBroker!=null && valueBroker.getSource()!=null) ?
                        valueBroker.getSource() : null;
        boolean sourceChanged=currentSource!=newSource;
        boolean changed=keyChanged || sourceChanged;

        // The broker is created on first use and reused afterwards, with its key and source
        // updated in place.
        if (changed) {
            key=newKey;
            if (valueBroker==null) valueBroker=new BasicBoolValueBroker(newKey, newSource);
            else valueBroker.updateKeyAndSource(newKey, newSource);
        }
        // True only when the key or the source changed, so setKey refreshes only then.
        return changed;
    }

    /**
     * Returns the displayed state, which is the inverse of the stored value when reverseLogic is
     * set.
     */
    public boolean isChecked() {
        return checkbox.isChecked();
    }

    public void setKey(@Nullable String newKey) {
        if (replaceKey(newKey, null))
            updateContent();
    }

    public void setKey(@Nullable String newKey, @Nullable InputSource newSource) {
        if (replaceKey(newKey, newSource))
            updateContent();
    }

    public void setUseIndex(boolean useIndex) {
        if (valueBroker!=null && valueBroker instanceof BasicBoolValueBroker) {
            ((BasicBoolValueBroker) valueBroker).setUseIndex(useIndex);
        }
    }

    public void updateContent() {
        /* This updates the content by checking the status of whatever variable must be tracked.
        * It changes the checkbox state. Changing the "checked" state of the object must not be
        * interpreted as a user action, when the state change comes from this method. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setBackgroundTintList exists only from API 23; older versions keep the default tint.
            checkbox.setBackgroundTintList(ColorStateList.valueOf(
                    PresentationService.getInstance().getPaletteColor(R.color.mainDark)
            ));
        }

        if ((valueBroker!=null)) {
            // The flag must surround setChecked, because setChecked calls the change listener
            // synchronously. Without it, a device value would be sent back to the broker and
            // reported as a user change.
            doNotReactOnCheckBoxChange = true;
            checkbox.setChecked(isReverseLogic() ? !valueBroker.obtainValue() : valueBroker.obtainValue());
            doNotReactOnCheckBoxChange = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (!enabled) {
            // Uncheck without propagating the change
            doNotReactOnCheckBoxChange = true;
            // A disabled view always shows unchecked. The stored value is untouched, and
            // re-enabling reloads it from the broker.
            checkbox.setChecked(false);
            doNotReactOnCheckBoxChange = false;
        } else {
            updateContent();
        }

        name.setTextColor(enabled ?
                PresentationService.getInstance().getPaletteColor(R.color.mainDark) :
                PresentationService.getInstance().getPaletteColor(R.color.silver)
                );
        checkbox.setEnabled(enabled);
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
    public void update(Observable observable, Object event) {
        if (observable instanceof AlmandoDevice) {
            // The object is a device.
            if (((AlmandoDevice.DeviceStateEvent) event).equals(AlmandoDevice.DeviceStateEvent.DEVICE_CHANGED)) {
                // Only DEVICE_CHANGED refreshes. The event is cast to DeviceStateEvent, so a
                // device must only notify with such events.
                updateContent();
            }
        }
    }
}
