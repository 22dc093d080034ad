/*
 * Drives the tutorials of the compose screen through real clicks and synthetic touches, reading
 * tutorial state from private fields by reflection through TestSupport. Stickers are found by
 * their text among the children of the desk layout. One test walks the basic tutorial to the end,
 * one skips it, and one starts the tutorial that follows adding a measure. The finished and
 * skipped states are checked again on a freshly opened song, so they must outlive the activity.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.tutorial.TutorialFactory;
import com.talvato.sas.kids.tutorial.TutorialManager;
import com.talvato.sas.kids.view.NoteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The sticker in the desk that shows this text, or null. */
    private static View sticker(ComposingActivity activity, int textId) {
        // Only direct children of the desk are searched, and the first one whose text_sticker
        // label matches is returned.
        ViewGroup desk = (ViewGroup) activity.findViewById(R.id.layout_desk);
        String text = activity.getString(textId);
        for (int i = 0; i < desk.getChildCount(); i++) {
            TextView label = (TextView) desk.getChildAt(i).findViewById(R.id.text_sticker);
            // contentEquals compares the label's CharSequence, which need not be a String, by its
            // characters.
            if (label != null && text.contentEquals(label.getText())) {
                return desk.getChildAt(i);
            }
        }
        return null;
    }

    private static Set<Integer> activeBasicSteps(ComposingActivity activity) {
        // The activity's field holds a wrapper object, and the wrapper holds the real
        // TutorialManager in a field of the same name.
        Object wrapper = TestSupport.get(activity, "mBasicTutorialManager");
        TutorialManager manager = TestSupport.get(wrapper, "mBasicTutorialManager");
        return manager.getActiveEntries();
    }

    /**
     * The first move stays on the cell for 150 ms so the press counts as long. The finger then
     * ends one row below toRow. Traced from (7, 2) with toRow 6, it ends at y = 7 * 100 + 50 =
     * 750, which is row 7, and the test expects the note at (7, 6).
     */
    private static void drag(NoteView view, int column, int row, int toRow) {
        long down = android.os.SystemClock.uptimeMillis();
        float x = TestSupport.centerOf(column);
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, down, down, x, TestSupport.centerOf(row));
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, down, down + 150, x, TestSupport.centerOf(row));
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, down, down + 200, x, TestSupport.centerOf(row + 1));
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, down, down + 250, x, TestSupport.centerOf(toRow + 1));
        TestSupport.touch(view, MotionEvent.ACTION_UP, down, down + 300, x, TestSupport.centerOf(toRow + 1));
    }

    @Test
    public void startedTutorialWalksTheStepsAndHoldsUndoBackUntilTheNoteStepsAreDone() {
        // Tutorials are not skipped here, so the welcome sticker opens, and undo and the sixth
        // category stay locked until the tutorial allows them.
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.SEA);
        ComposingActivity activity = controller.get();
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.layout_menu_categories);
        View undo = activity.findViewById(R.id.button_undo);
        View welcome = sticker(activity, R.string.tutorial_basic_welcome);
        assertNotNull(welcome);
        assertFalse(undo.isEnabled());
        assertFalse(categories.getChildAt(5).isEnabled());

        // Accepting the welcome makes step 0 the only active step.
        welcome.findViewById(R.id.text_accept).performClick();
        assertEquals(Collections.singleton(0), activeBasicSteps(activity));
        assertNotNull(sticker(activity, R.string.tutorial_basic_category));

        // Picking a category and then an instrument advances steps 0 and 1 in turn.
        categories.getChildAt(0).performClick();
        assertEquals(Collections.singleton(1), activeBasicSteps(activity));
        ((ViewGroup) activity.findViewById(R.id.layout_menu_instruments)).getChildAt(0).performClick();
        assertEquals(Collections.singleton(2), activeBasicSteps(activity));

        // Touches land at cell centres, so the view needs its 1600 px size of 16 cells of 100 px
        // each.
        NoteView noteView = TestSupport.sizedNoteView(activity);
        // Tapping the empty cell (5, 5) completes step 2.
        TestSupport.tap(noteView, 5, 5);
        assertEquals(Collections.singleton(3), activeBasicSteps(activity));
        // Holding (7, 2) and dragging to column 9 completes step 3.
        TestSupport.holdAndDrag(noteView, 7, 2, TestSupport.centerOf(9));
        assertEquals(Collections.singleton(4), activeBasicSteps(activity));

        // Deleting before moving completes the delete step, but the undo step stays back.
        TestSupport.holdAndDrag(noteView, 5, 5, TestSupport.centerOf(3));
        assertNull(activity.mSongEditor.getNote(5, 5));
        assertEquals(Collections.singleton(4), activeBasicSteps(activity));
        assertFalse(undo.isEnabled());

        // Once step 4 is done, the active set jumps to 6, because the step met early by the
        // deletion is passed over. Only then are undo and the sixth category unlocked.
        drag(noteView, 7, 2, 6);
        assertNotNull(activity.mSongEditor.getNote(7, 6));
        assertEquals(Collections.singleton(6), activeBasicSteps(activity));
        assertTrue(undo.isEnabled());
        assertTrue(categories.getChildAt(5).isEnabled());

        // Undo finishes the last step. The manager field is cleared, the completion sticker shows,
        // and BASIC is switched off.
        undo.performClick();
        assertNull(TestSupport.get(activity, "mBasicTutorialManager"));
        assertNotNull(sticker(activity, R.string.tutorial_basic_completed));
        assertFalse(TutorialFactory.isTutorialEnabled(activity, TutorialFactory.Tutorial.BASIC));
        TestSupport.close(controller);

        // Finished stays finished: the next song opens without any tutorial.
        controller = TestSupport.newSong(Template.SEA);
        assertNull(sticker(controller.get(), R.string.tutorial_basic_welcome));
        assertNull(TestSupport.get(controller.get(), "mBasicTutorialManager"));
        TestSupport.close(controller);
    }

    @Test
    public void skippingTurnsTheTutorialOffForGoodAndUnlocksTheControls() {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.SEA);
        ComposingActivity activity = controller.get();

        // Skip is pressed on the welcome sticker itself, before any step has started.
        sticker(activity, R.string.tutorial_basic_welcome).findViewById(R.id.text_skip).performClick();

        assertFalse(TutorialFactory.isTutorialRequestEnabled(activity));
        assertFalse(TutorialFactory.isTutorialEnabled(activity, TutorialFactory.Tutorial.BASIC));
        assertNull(TestSupport.get(activity, "mBasicTutorialManager"));
        assertTrue(activity.findViewById(R.id.button_undo).isEnabled());
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.layout_menu_categories);
        assertTrue(categories.getChildAt(5).isEnabled());
        assertTrue(categories.getChildAt(6).isEnabled());
        // The note view's private isEnabled field is read by reflection, not View.isEnabled().
        assertTrue((Boolean) TestSupport.get(activity.findViewById(R.id.note_view), "isEnabled"));
        TestSupport.close(controller);
    }

    @Test
    public void addMeasureStartsTheStoppedTutorialWhoseStepsCompleteInOrder() {
        // With the basic tutorial answered it never opens, so the stopped tutorial's manager is
        // still null before a measure is added.
        TestSupport.skipTutorials();
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.SEA);
        ComposingActivity activity = controller.get();
        assertNull(TestSupport.get(activity, "mStoppedTutorialManager"));

        // Opening the add-measure popup starts the stopped tutorial at step 0, and its sticker is
        // the popup's last child.
        activity.findViewById(R.id.button_measure_add).performClick();
        TutorialManager stopped = TestSupport.get(activity, "mStoppedTutorialManager");
        assertEquals(Collections.singleton(0), stopped.getActiveEntries());
        ViewGroup popup = (ViewGroup) activity.findViewById(R.id.layout_add_measure);
        assertNotNull(popup.getChildAt(popup.getChildCount() - 1).findViewById(R.id.text_sticker));

        activity.findViewById(R.id.button_add).performClick();
        // The main looper is idled before each check so that posted work has run first.
        TestSupport.idleMain();
        assertEquals(Collections.singleton(1), stopped.getActiveEntries());

        // Out of order: scrolling to the start before scrolling the song counts for nothing.
        activity.onScrolledToStart();
        TestSupport.idleMain();
        assertEquals(Collections.singleton(1), stopped.getActiveEntries());
        activity.onPlayColumn();
        activity.onScrolledToStart();
        TestSupport.idleMain();
        assertEquals(Collections.singleton(3), stopped.getActiveEntries());
        assertFalse(stopped.isComplete());

        // The slingshot completes the final step and switches the STOPPED tutorial off.
        activity.onSlingshot(120);
        TestSupport.idleMain();
        assertTrue(stopped.isComplete());
        assertFalse(TutorialFactory.isTutorialEnabled(activity, TutorialFactory.Tutorial.STOPPED));
        assertNull(sticker(activity, R.string.tutorial_completed));
        // The completion sticker appears only after a delay, so it is missing right away and
        // present after one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(sticker(activity, R.string.tutorial_completed));
        TestSupport.close(controller);
    }
}
