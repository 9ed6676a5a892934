/*
 * Holds one audio input of the device: its type, its index, an optional display name and an
 * optional type it is paired with. The index is fixed at construction, while the type, the name
 * and the paired type can be changed later through setters.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Sorts by index, then by type for equal indexes.
 */
public class InputSource implements Comparable<InputSource> {
    /**
     * compareTo orders types by this declaration order, so for equal indexes NONE sorts first and
     * SURROUND sorts last; reordering the constants changes sort results.
     */
    public enum SourceType {NONE, BT, IN1, IN2, DIN, SPDIF, SPDIF1, SPDIF2, HDMI, RCA, SURROUND}

    private SourceType pairedWithType;
    private Integer index;
    private SourceType type;
    private String name;

    /**
     * Both arguments must be non-null, because compareTo unboxes index and calls type.compareTo
     * without any null checks.
     */
    public InputSource(@NonNull SourceType type, @NonNull Integer index) {
        this.type = type;
        this.index = index;
    }

    @Nullable
    public SourceType getPairedWithType() {
        return pairedWithType;
    }

    public void setPairedWithType(@Nullable SourceType pairedWithType) {
        this.pairedWithType = pairedWithType;
    }

    public Integer getIndex() {
        return index;
    }

    public SourceType getType() {
        return type;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    @NonNull
    public String getName() {
        // Returns an empty string while setName has not been called, so callers never see null.
        return name != null ? name : "";
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @Override
    public int compareTo(@NonNull InputSource otherSrc) {
        // Returns 0 only when both index and type match; otherwise the lower index, then the lower
        // type, sorts first.
        return this.getIndex().equals(otherSrc.getIndex()) ?
                this.getType().compareTo(otherSrc.getType()) : (this.getIndex() < otherSrc.getIndex() ? -1 : 1);
    }
}
