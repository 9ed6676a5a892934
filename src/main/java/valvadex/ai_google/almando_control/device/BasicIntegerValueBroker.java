/*
 * Reads and writes one integer setting of the current device, optionally scoped to an input
 * source, and rate-limits writes. obtainValue reads the value from the device data and caches it.
 * propagateValue sends a value at once if the debouncing interval has passed since the last send;
 * otherwise it parks the value as pending and restarts a one-shot timer. When the timer fires, the
 * pending value is sent on the main thread unless it equals the cached value. The lock serializes
 * both write paths over the shared timestamp, pending value and timer.
 */
package valvadex.ai_google.almando_control.device;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.DeviceConnector;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BasicIntegerValueBroker implements DeviceData.IntegerValueBroker {
    private static final String TAG = "BasicIntegerValueBroker";

    private static final int DEFAULT_DEBOUNCING_INTERVAL_IN_MS = 200;

    private String key;
    /**
     * When null, reads and writes use the plain key; otherwise they go through the source-specific
     * device calls.
     */
    private InputSource source = null;
    /**
     * Wall-clock millis of the last actual send; starting at 0 makes the first propagate send
     * immediately with any realistic interval.
     */
    private Long lastPropagateTimestamp = 0L;
    private Lock writeProcessingLock = new ReentrantLock();
    /**
     * Last value read from or written to the device; the timer path compares the pending value
     * against it to skip a redundant send.
     */
    private Integer cachedValue;
    /**
     * Latest value that arrived too soon after a send; each newer one overwrites it, so only the
     * last of a burst goes out.
     */
    private Integer pendingValue;
    private int debouncingInterval = DEFAULT_DEBOUNCING_INTERVAL_IN_MS;
    /**
     * Only consulted when a source is set, where it selects setKeyForSourceWithIndex over
     * setKeyForSource.
     */
    private boolean useIndex = false;
    private Timer timer = null;

    public void setUseIndex(boolean useIndex) {
        this.useIndex = useIndex;
    }

    public BasicIntegerValueBroker(@Nullable String key) {
        this.key = key;
    }

    public BasicIntegerValueBroker(@Nullable String key, @Nullable InputSource source) {
        this.key = key;
        this.source = source;
    }

    private synchronized void setCachedValue(Integer value) {
        cachedValue = value;
    }

    private synchronized Integer getCachedValue() {
        return cachedValue;
    }

    @Override
    public Integer obtainValue() {
        // With a null key nothing is read, 0 is returned and the cache is left as is.
        Integer value = 0;
        if (key != null) {
            if (source == null) {
                value = DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getNumberValue(key);
                setCachedValue(value);
            } else {
                value = DeviceConnector.getInstance().getCurrentDevice().getDeviceData().getNumberSourceValue(source
                        .getType(), key);
                setCachedValue(value);
            }
        }
        return value;
    }

    @Override
    public void propagateValue(Integer value) {
        if (key != null) {
            writeProcessingLock.lock();

            long currentTimestamp = System.currentTimeMillis();
            // Example with the 200 ms default: after a send at t=1000, value 6 at t=1100 is 100 ms
            // early, so it becomes pending with the timer due near t=1300; a further call at
            // t=1150 replaces it and moves the timer to about t=1350, so only the newest value is
            // sent.
            if (currentTimestamp - lastPropagateTimestamp >= debouncingInterval) {
                setKey(key, value.toString());
                lastPropagateTimestamp = currentTimestamp;
                setCachedValue(value);
                // An immediate send makes any pending timed send obsolete.
                stopTimer();
            } else {
                pendingValue = value;
                startTimer();
            }

            writeProcessingLock.unlock();
        }
    }

    private void setKey(String key, String value) {
        if (source == null) {
            DeviceConnector.getInstance().getCurrentDevice().setKey(key, value);
        } else {
            if (useIndex) {
                DeviceConnector.getInstance().getCurrentDevice().setKeyForSourceWithIndex(source, key, value);
            } else {
                DeviceConnector.getInstance().getCurrentDevice().setKeyForSource(source, key, value);
            }
        }
    }

    public int getDebouncingInterval() {
        return debouncingInterval;
    }

    public void setDebouncingInterval(int debouncingInterval) {
        this.debouncingInterval = debouncingInterval;
    }

    private void startTimer() {
        // Cancelling the previous timer restarts the wait, so the pending value goes out one full
        // interval after the last early call.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimerFired();
            }
        }, debouncingInterval);  // Schedule to run after the debouncing interval.
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void onTimerFired() {
        // The timer thread only hands off; the comparison and send run on the main looper under
        // the same lock as propagateValue.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                writeProcessingLock.lock();

                // If the pending value equals what was last sent or read, nothing is sent and the
                // timestamp is kept.
                if (!getCachedValue().equals(pendingValue)) {
                    lastPropagateTimestamp = System.currentTimeMillis();
                    setKey(key, pendingValue.toString());
                    setCachedValue(pendingValue);
                    stopTimer();
                }

                writeProcessingLock.unlock();
            }
        });
    }

    @Override
    @Nullable
    public InputSource getSource() {
        return source;
    }
}
