/*
 * Wraps a segmented radio group whose buttons are built at run time from a string array. Taps are
 * reported to a listener by index, and callers can check a button by index. Colours come from the
 * presentation palette and switch to silver while the view is disabled. setItems inflates through
 * the context saved during initialization, which every constructor runs.
 */
package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.services.PresentationService;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SegmentedView extends LinearLayout {


    /**
     * Receives the zero-based index of the tapped button, in the order of the array passed to
     * setItems.
     */
    public interface UserInteractionListener {
        void onItemSelected(int index);
    }

    private static final String TAG = "SegmentedView";

    // Views
    private SegmentedGroup group;

    // Event listener
    private Context context;
    /**
     * Called on every click, including a tap on the button that is already checked; null turns
     * reporting off.
     */
    private UserInteractionListener listener;


    public void setListener(UserInteractionListener listener) {
        this.listener = listener;
    }

    public SegmentedView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SegmentedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SegmentedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.segmented_view, this);

        // Views
        group = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        group.setTintColor(PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor));
        group.setBackgroundColor(PresentationService.getInstance().getPaletteColor(R.color.white));

        // setItems needs this context to get a LayoutInflater after construction.
        this.context = context; // need it a little bit later
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The tint is reset to the inactive palette colour or to silver, overriding any colour set
        // through setTintColor.
        super.setEnabled(enabled);

        // Enable group view
        group.setEnabled(enabled);
        // Update group color
        group.setTintColor(enabled ? PresentationService.getInstance().getPaletteColor(R.color.inactiveSourceColor) :
                PresentationService.getInstance().getPaletteColor(R.color.silver));
    }

    public void setTintColor(@ColorInt int color) {
        group.setTintColor(color);
        // While the view is disabled, the given colour is replaced by silver at once and is not
        // remembered, so enabling the view again restores the inactive palette colour, not this
        // one.
        if (!isEnabled()) {
            group.setTintColor(PresentationService.getInstance().getPaletteColor(R.color.silver));
        }
    }

    public void setItems(String[] items) {
        // Old buttons and their click listeners are discarded, so indices always match the latest
        // array.
        group.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int i = 0;
        for (String item : items) {
            // The click listener captures this final copy of the counter, so each button reports
            // its own position.
            final int buttonIndex = i;

            // Inflated without a parent, so its layout params are set by hand below.
            RadioButton button = (RadioButton) inflater.inflate(R.layout.segmented_item, null);

            button.setText(item);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(buttonIndex);
                    }
                }
            });

            // Each button gets weight 1.0, so the group's space is split evenly among the items.
            RadioGroup.LayoutParams params =
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f
                    );
            button.setLayoutParams(params);
            group.addView(button);
            i++;
        }

        group.updateBackground();
    }

    public void setPosition(int position) {
        // getChildAt returns null for an index outside 0..count-1, and that case is ignored.
        // setChecked does not fire the click listener, so setting the position from code reports
        // nothing.
        RadioButton button = (RadioButton) group.getChildAt(position);
        if (button != null) {
            button.setChecked(true);
        }
    }
}
