/*
 * Checks the router that opens the speaker type selector for a fragment: askView swaps in the
 * selector and hides the bottom menu. A tap on a row sends the row's position and name back to the
 * asking fragment's onActivityResult with its request code and restores the menu, while back
 * returns without any result.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import valvadex.ai_google.almando_control.ui.SpeakerSelectorFragment;

/** Job 11: the speaker type selector answers back to the fragment that asked. */
public class SpeakerSelectorTest extends AppTest {

    /** A fragment of the kind that asks the router for the selector. */
    public static class Asking extends Fragment {
        /**
         * Stays -1 until onActivityResult runs, so a test can tell no answer was given.
         */
        int requestCode = -1;
        int resultCode = -1;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private RecyclerView openSelector(MainActivity activity, Asking asking) {
        // commitNow attaches the fragment at once, so askView gets one already in the manager.
        activity.getSupportFragmentManager().beginTransaction().add(asking, "asking").commitNow();
        activity.askView(asking, "SPEAKERSELECTOR", 7);
        idle();
        assertTrue(content(activity) instanceof SpeakerSelectorFragment);
        assertFalse(shown(activity.findViewById(R.id.bottomNavigation)));
        RecyclerView list = activity.findViewById(R.id.speakerTypeList);
        // Measuring and laying out makes the list bind its rows; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void aTapAnswersTheTypeBackToTheAskingFragment() {
        MainActivity activity = start();
        Asking asking = new Asking();
        RecyclerView list = openSelector(activity, asking);
        assertEquals(5, list.getAdapter().getItemCount());
        TextView none = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.speaker_name);
        assertEquals(activity.getString(R.string.parameter_speaker_type_none), none.getText().toString());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(7, asking.requestCode);
        // The result code is the tapped position, 2, and the type's name comes as the TYPE extra.
        assertEquals(2, asking.resultCode);
        assertEquals("BeoLab 2", asking.data.getStringExtra("TYPE"));
        assertFalse(content(activity) instanceof SpeakerSelectorFragment);
        assertTrue(shown(activity.findViewById(R.id.bottomNavigation)));
    }

    @Test
    public void backLeavesTheSelectorAndBringsTheMenu() {
        MainActivity activity = start();
        Asking asking = new Asking();
        openSelector(activity, asking);
        activity.goBack();
        idle();
        assertFalse(content(activity) instanceof SpeakerSelectorFragment);
        assertTrue(shown(activity.findViewById(R.id.bottomNavigation)));
        // Still -1: leaving by back delivers nothing.
        assertEquals(-1, asking.requestCode);
    }
}
