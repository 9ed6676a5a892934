/*
 * Navigation contract for fragments: switch to a view by name, ask a view for a result under a
 * request code, send a result back, or go back.
 */
package valvadex.ai_google.almando_control;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public interface FragmentRouter {
    void goToView(@NonNull String viewName);
    void goToView(@NonNull String viewName, int from_left_slide);
    void askView(@NonNull Fragment from, @NonNull String viewName, Integer requestCode);
    void answerBack(@NonNull Fragment from, @Nullable Integer result, @Nullable Intent data);
    void goBack();
}
