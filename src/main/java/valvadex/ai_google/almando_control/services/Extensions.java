package valvadex.ai_google.almando_control.services;

import android.support.annotation.Nullable;
import android.view.View;

public class Extensions {


    /**
     * A null view is ignored. A false condition uses GONE rather than INVISIBLE, so the hidden
     * view also gives up its layout space.
     */
    public static void makeConditionallyVisible(@Nullable View view, boolean visibility_condition){
        if (view == null)
            return;
        if (visibility_condition)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Tries to parse string to integer.
     * @param v - string to parse.
     * @param dv - default value to return upon failing an operation.
     *
     * @return dv if parsing has failed and value of 'v' otherwise.
     */
    public static Integer parseInt(String v, int dv) {
        Integer i;
        try {
            // Null, empty or non-numeric input such as "12a" throws NumberFormatException here, so
            // dv is returned.
            i = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            i = dv;
        }
        return i;
    }
}
