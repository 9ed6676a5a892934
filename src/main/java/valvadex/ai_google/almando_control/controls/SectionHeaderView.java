/*
 * A text view used as a section title; setTitle only passes the string to setText, and the
 * constructor takes the attributes from XML inflation.
 */
package valvadex.ai_google.almando_control.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Title line above a section of controls.
 */
public class SectionHeaderView extends AppCompatTextView {

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
