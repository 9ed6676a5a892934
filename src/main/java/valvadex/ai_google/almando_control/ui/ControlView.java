/*
 * Receives presenter refreshes, flagged with whether the input source list changed.
 */
package valvadex.ai_google.almando_control.ui;

public interface ControlView {
    public void present(boolean inputSourceChanged);
}
