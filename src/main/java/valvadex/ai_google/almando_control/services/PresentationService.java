/*
 * Maps the current device's state to GUI colors and drawables through a lazily created singleton.
 * getPaletteColor and the color methods built on it need init(Context) to have supplied a context.
 * They also read the current device from DeviceConnector, so a current device must be set when
 * they are called. colorForInputSource turns a source type into a palette color. globalTintColor
 * applies it to the device's active input, or falls back to a given color when no input is active.
 * The two static helpers choose channel frame and loudspeaker drawables from flags alone, so they
 * work without init.
 */
package valvadex.ai_google.almando_control.services;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;

import valvadex.ai_google.almando_control.DeviceConnector;
import valvadex.ai_google.almando_control.R;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.InputSource;
import valvadex.ai_google.almando_control.device.WISAController;

/**
 *  This service provides GUI related services.
 */
public class PresentationService {

    private static PresentationService service;
    private Context context;


    /**
     * Returns singleton instance of PresentationService.
     *
     * @return the shared PresentationService instance.
     */
    public static PresentationService getInstance() {
        if (service == null)
            service = new PresentationService();
        return service;
    }

    private PresentationService() {
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Resolves the resource with no theme, using the context from init.
     */
    public int getPaletteColor(@ColorRes int resID) {
        return ResourcesCompat.getColor(context.getResources(), resID, null);
    }

    /**
     * For a given InputSource returns color value used to represent it on GUI.
     * This functionality is used in dynamic coloring of GUI elements
     * that change appearance depending on currently used input source.
     *
     * @param source input source for which to return the color value.
     * @return int representing color.
     */
    public int colorForInputSource(@NonNull InputSource source) {
        InputSource.SourceType t = source.getType();

        // Only a TYPE0 device showing SPDIF2 borrows the color of the source type paired with it.
        // For example, if SPDIF2 is paired with HDMI, t becomes HDMI and the result is
        // sourceColor8 instead of sourceColor3. When there is no pair, SPDIF2 keeps its own color.
        AlmandoDevice d = DeviceConnector.getInstance().getCurrentDevice();
        if (d.getDeviceType() == Configuration.DeviceType.TYPE0 &&
                source.getType() == InputSource.SourceType.SPDIF2) {
            InputSource.SourceType pair_t = d.pairedSourceFor(source);
            if (pair_t != null)
                t = pair_t;
        }
        int color;
        // Several types share a color: HDMI, SURROUND and IN2 use sourceColor8; IN1 and DIN use
        // sourceColor6; SPDIF1 and SPDIF use sourceColor5. Any type not listed falls to
        // inactiveSourceColor.
        switch (t) {
            case HDMI:
                color = getPaletteColor(R.color.sourceColor8);
                break;
            case SURROUND:
                color = getPaletteColor(R.color.sourceColor8);
                break;
            case IN1:
                color = getPaletteColor(R.color.sourceColor6);
                break;
            case IN2:
                color = getPaletteColor(R.color.sourceColor8);
                break;
            case DIN:
                color = getPaletteColor(R.color.sourceColor6);
                break;
            case BT:
                color = getPaletteColor(R.color.sourceColor1);
                break;
            case RCA:
                color = getPaletteColor(R.color.sourceColor2);
                break;
            case SPDIF2:
                color = getPaletteColor(R.color.sourceColor3);
                break;
            case SPDIF1:
                color = getPaletteColor(R.color.sourceColor5);
                break;
            case SPDIF:
                color = getPaletteColor(R.color.sourceColor5);
                break;

            default:
                color = getPaletteColor(R.color.inactiveSourceColor);
                break;
        }
            return color;
        }

    /**
     * Is global application tint present?
     *
     * @return true iff global application tint is present.
     */
    public boolean isGlobalTintPresent() {
        // The tint counts as present exactly when the current device reports an active input
        // source.
        AlmandoDevice d = DeviceConnector.getInstance().getCurrentDevice();
        return d.getCurrentInputSource() != null;
    }

    /**
     * If global application tint color is enabled, returns this color.
     * Otherwise returns the color of the given resource.
     */
    @ColorInt
    public int globalTintColor(@ColorRes int inactive_resId) {
        // With an active input this gives that input's colorForInputSource result; otherwise
        // inactive_resId is resolved through getPaletteColor.
        AlmandoDevice d = DeviceConnector.getInstance().getCurrentDevice();
        return d.getCurrentInputSource() != null ?
                colorForInputSource(d.getCurrentInputSource()) :
                getPaletteColor(inactive_resId);
    }

    /**
     * If global application tint color is enabled, returns this color.
     * Otherwise returns the inactive source color.
     */

    @ColorInt
    public int globalTintColor() {
        return globalTintColor(R.color.inactiveSourceColor);
    }


    /**
     * Maps the two flags onto four frame drawables: selected chooses the selected variants, and
     * highlighted chooses the active variants.
     */
    @DrawableRes
    public static int drawableStyleForChannel(boolean selected, boolean highlighted) {
        int res_id;
        if (selected) {
            if (highlighted)
                res_id = R.drawable.round_frame_selected_active;
            else
                res_id = R.drawable.round_frame_selected;
        } else {
            if (highlighted)
                res_id = R.drawable.round_frame_active;
            else
                res_id = R.drawable.round_frame;
        }

        return res_id;
    }

    /**
     * For each of the six slot constants, on picks the drawable with the extra suffix, for example
     * fl_so instead of fl_s.
     */
    public static void updateLoudspeakerIconState(@NonNull ImageView iconView,
                                            @NonNull Integer slotIndex, boolean on) {
        // -1 marks a slot that matches no case; the view then keeps its current image.
        int iconID = -1;
        switch (slotIndex) {
            case WISAController.SLOT_FL:
                iconID = on ? R.drawable.fl_so : R.drawable.fl_s;
                break;
            case WISAController.SLOT_FR:
                iconID = on ? R.drawable.fr_so : R.drawable.fr_s;
                break;
            case WISAController.SLOT_C:
                iconID = on ? R.drawable.c_so : R.drawable.c_s;
                break;
            case WISAController.SLOT_LFE:
                iconID = on ? R.drawable.lfe_so : R.drawable.lfe_s;
                break;
            case WISAController.SLOT_SL:
                iconID = on ? R.drawable.sl_so : R.drawable.sl_s;
                break;
            case WISAController.SLOT_SR:
                iconID = on ? R.drawable.sr_so : R.drawable.sr_s;
                break;
        }
        if (iconID > 0) {
            iconView.setImageResource(iconID);
        }
    }
}
