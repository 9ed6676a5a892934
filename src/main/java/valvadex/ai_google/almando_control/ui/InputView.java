/*
 * Single callback the presenter calls to redraw the screen.
 */
package valvadex.ai_google.almando_control.ui;

public interface InputView {
    void present();
}
