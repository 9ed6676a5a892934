package valvadex.ai_google.almando_control.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Used to manipulate state machine that goes through transitional states.
 *
 * Keeps the currently active state ('current'), the previously active state
 * ('last') and, while a transition is in progress, the state being
 * transited to ('future'). Finishing a transition makes 'future' the current
 * state; aborting it discards 'future'.
 */
public class TransitionalState<T> {

    private T current = null;
    private T last = null;
    private T future = null;
    private List<T> states;

    public TransitionalState(T initial_state) {
        current = initial_state;
    }

    public synchronized void startTransitionTo(@NonNull T newState) {
        // Replaces any pending target. Only the latest one is applied by finishTransition().
        future = newState;
    }

    /**
     * Does nothing when no transition is pending, so 'last' keeps its value.
     */
    public synchronized void finishTransition() {
        if (future != null) {
            last = current;
            current = future;
            future = null;
        }
    }

    public synchronized void abortTransition() {
        future = null;
    }

    public synchronized boolean isInTransitionTo(@NonNull T state) {
        // Compares by reference, so it suits enum-like states. Distinct but equal objects never
        // match.
        return future == state;
    }

    public synchronized boolean isInMode(@NonNull T state) {
        return current == state;
    }

    /**
     * Leaves any pending target in place, so a later finishTransition() still applies it.
     */
    public synchronized void immediatelySwitchTo(@NonNull T newState) {
        last = current;
        current = newState;
    }

    @Nullable
    public synchronized T getCurrent() {
        return current;
    }

    @Nullable
    public synchronized T getLast() {
        return last;
    }

    @Nullable
    public synchronized T getStateBeingTransitedTo() {
        return future;
    }
}
