/*
 * Binds one boolean device setting to a control, reading it from the current device's cache and
 * writing it back as "1" or "0". With no source it uses the global key. With a source it uses
 * setKeyForSourceWithIndex when useIndex is set, and setKeyForSource otherwise.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DeviceConnector;

public class BasicBoolValueBroker implements DeviceData.BoolValueBroker {

    private String key;
    private InputSource source = null;
    /**
     * Takes effect only for writes with a source; reads ignore it.
     */
    private boolean useIndex = false;

    public BasicBoolValueBroker(@Nullable String key) {
        this.key = key;
    }

    public BasicBoolValueBroker(@Nullable String key, @Nullable InputSource source) {
        this.key = key;
        this.source = source;
    }

    public void setUseIndex(boolean how) {
      useIndex = how;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void updateKeyAndSource(String key, InputSource source) {
        this.key = key;
        this.source = source;
    }

    @Override
    public boolean obtainValue() {

        boolean result = false;
        // A null key makes the value read as false and makes propagateValue do nothing.
        if (key != null) {
            result = (source == null) ? DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getBoolValue(key) :
                    DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getBoolSourceValue(source.getType(), key);
        }
        return result;
    }

    @Override
    public void propagateValue(boolean b) {
        if (key != null) {
            if (source == null) {
                DeviceConnector.getInstance().getCurrentDevice().setKey(key, (b ? "1" : "0"));
            } else if (useIndex) {
                DeviceConnector.getInstance().getCurrentDevice().setKeyForSourceWithIndex(source, key, (b ? "1" : "0"));
            } else {
                DeviceConnector.getInstance().getCurrentDevice().setKeyForSource(source, key, (b ? "1" : "0"));
            }
        }
    }

    @Override
    public @Nullable InputSource getSource() {
        return source;
    }
}
