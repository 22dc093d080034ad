/*
 * Robolectric tests that open a new Forest-template song in ComposingActivity and edit it through
 * simulated touches on a sized NoteView and clicks on the desk buttons, then check the result in
 * the activity's SongEditor. Before each test, setUp skips the tutorials, turns the metronome off,
 * opens the song, keeps its editor and view, and clicks the play toggle once. tearDown closes the
 * controller. The private helpers turn gestures into MotionEvent sequences alongside TestSupport's
 * tap and holdAndDrag. They read results back from the editor, the status line, the latest alert
 * dialog and the player's sound pools, which are fetched by field name.
 */
package com.talvato.sas.kids;

import static com.talvato.sas.kids.TestSupport.centerOf;
import static com.talvato.sas.kids.TestSupport.holdAndDrag;
import static com.talvato.sas.kids.TestSupport.tap;
import static com.talvato.sas.kids.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.kids.model.InstrumentCategoryDescription;
import com.talvato.sas.kids.model.InstrumentMenuItem;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.view.NoteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The editing jobs of the compose screen, driven through NoteView touches and the desk buttons. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {

    /**
     * Rebuilt in setUp for every test, so no song, view or editor state carries from one test to
     * the next.
     */
    private ActivityController<ComposingActivity> controller;
    private ComposingActivity activity;
    private SongEditor editor;
    private NoteView view;

    @Before
    public void setUp() {
        TestSupport.skipTutorials();
        TestSupport.setMetronome(false);
        controller = TestSupport.newSong(Template.FOREST);
        activity = controller.get();
        editor = activity.mSongEditor;
        view = TestSupport.sizedNoteView(activity);
        // PlaybackTest shows that this first click on a new song's play toggle stops playback, so
        // every test here edits a stopped song.
        click(R.id.button_play);
    }

    @After
    public void tearDown() {
        TestSupport.close(controller);
    }

    @Test
    public void tapPlacesAndPlaysOneColumnNoteButNotInDrumRows() {
        pick(Instrument.PIANO);
        // Tapping column 3, row 5 with the piano picked places a note one column long.
        tap(view, 3, 5);
        assertNote(Instrument.PIANO, 1, 3, 5);
        // Nothing at column 4 shows that a tap does not stretch the note.
        assertNull(editor.getNote(4, 5));
        // Forest's first chord has E4 in row 5.
        ShadowSoundPool pool = TestSupport.soundPool(pool("mRegularNoteSoundPoolManager"));
        // The shadow pool only reports a play once the sample is marked loaded, and waitFor polls
        // until the play shows up.
        pool.notifyResourceLoaded(R.raw.piano_e4, true);
        TestSupport.waitFor(() -> pool.wasResourcePlayed(R.raw.piano_e4));

        // Row 14 lies in the drum area, so a piano tap there places nothing, starts no dropping
        // drum and shows the drum-area toast.
        tap(view, 4, 14);
        assertNull(editor.getNotes().get(4));
        assertTrue(editor.getDroppingDrums().isEmpty());
        assertEquals(activity.getString(R.string.editor_message_drum_area), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drumTapsFillColumnFromBottomAndRefuseFourth() {
        pick(Instrument.BASS_DRUM);
        // Whatever row is tapped, the drum falls to the bottom free row of its column, here from
        // row 3 down to row 15.
        tap(view, 2, 3);
        // Until land() steps the drop animation, the drum sits in the dropping list and is not yet
        // at its final cell.
        land();
        assertNote(Instrument.BASS_DRUM, 1, 2, 15);
        assertNull(editor.getNote(2, 14));
        tap(view, 2, 14);
        tap(view, 2, 0);
        // No toast yet means the first three drum taps in column 2 were all accepted.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A fourth tap in the same column is refused with the toast, whichever row is tapped.
        tap(view, 2, 8);
        assertEquals("There's only room for 3 drum notes per beat!", ShadowToast.getTextOfLatestToast());
        land();
        // The second and third drums stack upward in rows 14 and 13, not in the tapped rows 14 and
        // 0.
        assertNote(Instrument.BASS_DRUM, 1, 2, 14);
        assertNote(Instrument.BASS_DRUM, 1, 2, 13);
        assertEquals(3, editor.getNotes().get(2).size());
        // Dropped drums count as edits, so Back offers to save them.
        activity.onBackPressed();
        // Back does not finish the activity, because it shows the exit overlay for an edited song
        // instead.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressDragsMakeResizeAndMoveNotes() {
        pick(Instrument.PIANO);
        // A long press on column 2 dragged to the centre of column 5 spans columns 2 to 5, so the
        // duration is 4.
        holdAndDrag(view, 2, 4, centerOf(5));
        assertNote(Instrument.PIANO, 4, 2, 4);
        // The long note took the gesture over, so panning ended and the view follows again.
        assertFalse((Boolean) TestSupport.get(view, "isPanning"));
        // Dragging the end back two columns in one move.
        holdAndDrag(view, 5, 4, centerOf(3));
        assertNote(Instrument.PIANO, 2, 2, 4);

        // Capped at 8 columns, stopped before another note and at the song's end, and dropped
        // when dragged back past its start.
        holdAndDrag(view, 1, 6, centerOf(14));
        assertEquals(Note.MAX_DURATION, editor.getNote(1, 6).getDuration());
        // The drag heads for column 3, but the note starting at (2, 4) stops it after columns 0
        // and 1, so the duration is 2.
        holdAndDrag(view, 0, 4, centerOf(1), centerOf(2), centerOf(3));
        assertEquals(2, editor.getNote(0, 4).getDuration());
        // The song has 16 columns (0 to 15), so a note started at column 13 reaches at most column
        // 15, a duration of 3.
        holdAndDrag(view, 13, 8, centerOf(14), centerOf(15), centerOf(16), centerOf(17));
        assertEquals(3, editor.getNote(13, 8).getDuration());
        // Going out to column 11 and then back to column 8, before its start at column 9, removes
        // the note.
        holdAndDrag(view, 9, 9, centerOf(11), centerOf(8));
        assertNull(editor.getNote(9, 9));

        // The move keeps the duration of 2 and leaves the old cell empty.
        drag(2, 4, 7, 10);
        assertNull(editor.getNote(2, 4));
        assertNote(Instrument.PIANO, 2, 7, 10);
        tap(view, 10, 2);
        // Its two columns would cover the note at column 10.
        drag(7, 10, 9, 2);
        // The refused move leaves the note where it was, places nothing at the target and leaves
        // no note held as moving.
        assertNote(Instrument.PIANO, 2, 7, 10);
        assertNull(editor.getNote(9, 2));
        assertNull(editor.getMovingNote());
    }

    @Test
    public void eraserTapAndSwipeRemoveNotesThenLastInstrumentReturns() {
        pick(Instrument.VIOLIN);
        tap(view, 2, 6);
        tap(view, 3, 6);
        // A violin note at column 4 covering columns 4 and 5 is the one that column 4's erase
        // below must take out.
        holdAndDrag(view, 4, 6, centerOf(5));
        tap(view, 8, 6);
        tap(view, 3, 7);

        // Clicking the erase button turns the eraser on, so later taps and swipes remove notes
        // instead of placing them.
        click(R.id.button_erase);
        tap(view, 3, 7);
        assertNull(editor.getNote(3, 7));
        // Tapping an empty cell with the eraser on still leaves that cell empty.
        tap(view, 9, 7);
        assertNull(editor.getNote(9, 7));
        // The swipe runs from column 1 to column 6 and clears the notes starting at columns 2, 3
        // and 4 in its path. The note at column 8 lies beyond the swipe and stays.
        holdAndDrag(view, 1, 6, centerOf(2), centerOf(6));
        assertNull(editor.getNote(2, 6));
        assertNull(editor.getNote(3, 6));
        assertNull(editor.getNote(4, 6));
        assertNote(Instrument.VIOLIN, 1, 8, 6);

        // A second click turns the eraser off, and the next tap places a note with the violin
        // picked before erasing.
        click(R.id.button_erase);
        tap(view, 3, 7);
        assertNote(Instrument.VIOLIN, 1, 3, 7);
    }

    @Test
    public void undoRevertsWholeGesturesThenSaysNothingToUndo() {
        pick(Instrument.PIANO);
        // With nothing done yet, undo only sets the nothing-to-undo status text.
        click(R.id.button_undo);
        assertStatus(R.string.instrument_undo_nothing);

        holdAndDrag(view, 2, 4, centerOf(5));
        drag(2, 4, 6, 8);
        // One undo reverts the whole move gesture. The note goes back to (2, 4) with its full
        // duration of 4.
        click(R.id.button_undo);
        assertStatus(R.string.instrument_undo);
        assertNull(editor.getNote(6, 8));
        assertNote(Instrument.PIANO, 4, 2, 4);
        // The next undo removes the note that the long-press drag created.
        click(R.id.button_undo);
        assertNull(editor.getNote(2, 4));
        click(R.id.button_undo);
        assertStatus(R.string.instrument_undo_nothing);
    }

    @Test
    public void measuresAreAddedByPopupAndPullAndRemovedAfterAsking() {
        // With only one measure, removing asks the delete-last-measure question and does not
        // delete.
        click(R.id.button_measure_remove);
        assertDialog(R.string.alert_delete_last_measure);

        pick(Instrument.PIANO);
        tap(view, 3, 5);
        View popup = activity.findViewById(R.id.view_add_measure);
        click(R.id.button_measure_add);
        // While the add popup is open, the editor already holds two measures.
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(2, editor.getMeasures().size());
        spinnerRight(popup, R.id.spinner_sketchpad);
        spinnerRight(popup, R.id.spinner_measure);
        popup.findViewById(R.id.button_add).performClick();
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // After the sketchpad and measure spinners each step right, the added measure at column 16
        // uses the Mountain template. It carries a copy of the column-3 note at column 19, 16
        // columns on.
        assertEquals(Template.MOUNTAIN.getDescription(), editor.getMeasureAt(16));
        assertNote(Instrument.PIANO, 1, 19, 5);
        // The copy stays as it is when the original is lengthened.
        holdAndDrag(view, 3, 5, centerOf(5));
        assertNote(Instrument.PIANO, 3, 3, 5);
        assertNote(Instrument.PIANO, 1, 19, 5);
        // In the two-measure song a drag of 1.6 columns still lands two columns on.
        drag(3, 5, 4.6f, 5);
        assertNote(Instrument.PIANO, 3, 5, 5);

        click(R.id.button_measure_add);
        assertEquals(3, editor.getMeasures().size());
        // Cancelling the popup takes the third measure back out and leaves the earlier copy at
        // column 19 alone.
        popup.findViewById(R.id.button_cancel).performClick();
        assertEquals(2, editor.getMeasures().size());
        assertNote(Instrument.PIANO, 1, 19, 5);

        // Pulled past the end and back adds nothing; pulled and let go adds one.
        pan(1550, 50, 1000);
        assertEquals(2, editor.getMeasures().size());
        // Released while pulled to 50, the pan adds a measure. Its template at column 32 is
        // Mountain.
        pan(1550, 50);
        assertEquals(3, editor.getMeasures().size());
        assertEquals(Template.MOUNTAIN.getDescription(), editor.getMeasureAt(32));

        click(R.id.button_measure_remove);
        AlertDialog dialog = assertDialog(R.string.dialog_delete_measure_message);
        // The measure is only removed once the dialog's positive button is pressed and the main
        // looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertEquals(2, editor.getMeasures().size());
    }

    @Test
    public void noteInThirdMeasureLoadsSampleOfItsOwnTemplate() {
        // The first add uses the popup's choices unchanged. The second steps only the sketchpad
        // spinner before adding, giving the measure that starts at column 32.
        click(R.id.button_measure_add);
        activity.findViewById(R.id.button_add).performClick();
        click(R.id.button_measure_add);
        View popup = activity.findViewById(R.id.view_add_measure);
        spinnerRight(popup, R.id.spinner_sketchpad);
        popup.findViewById(R.id.button_add).performClick();
        // The pan scrolls the view so that column 33 of the third measure can be touched.
        pan(1000, 500);

        pick(Instrument.PIANO);
        // Adding the view's current xOffset to column 33's content centre gives the screen x that
        // lands on it after the pan.
        float x = centerOf(33) + (float) TestSupport.get(view, "xOffset");
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, now, now, x, centerOf(2));
        touch(view, MotionEvent.ACTION_UP, now, now + 10, x, centerOf(2));
        assertNote(Instrument.PIANO, 1, 33, 2);
        // Row 2 is B4 in Mountain's first chord and C5 in Forest's.
        SoundPoolManager pool = pool("mRegularNoteSoundPoolManager");
        // isQueued shows which sample file the tap asked the regular pool to load.
        assertTrue(pool.isQueued(R.raw.piano_b4));
        assertFalse(pool.isQueued(R.raw.piano_c5));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test asserts anything.
        TestSupport.idleMain();
    }

    /** Picks the instrument the way the user does: its category first, then the instrument. */
    private void pick(Instrument instrument) {
        InstrumentDescription description = instrument.getDescription();
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.layout_menu_categories);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View item = categories.getChildAt(i);
            // Every category whose name matches is clicked, since the loop does not stop at the
            // first match.
            if (((InstrumentCategoryDescription) item.getTag()).getName().equals(description.getCategory().name)) {
                item.performClick();
            }
        }
        ViewGroup instruments = (ViewGroup) activity.findViewById(R.id.layout_menu_instruments);
        for (int i = 0; i < instruments.getChildCount(); i++) {
            View item = instruments.getChildAt(i);
            if (((InstrumentMenuItem) item.getTag()).getInstrument().equals(description)) {
                item.performClick();
                return;
            }
        }
        // Reached only when no instrument item's tag matches the description, which fails the test
        // at once.
        throw new AssertionError("No menu item for " + instrument);
    }

    private void assertNote(Instrument instrument, int duration, int x, int y) {
        // If no note is found at (x, y), note is null and the next line throws
        // NullPointerException. That still fails the test.
        Note note = editor.getNote(x, y);
        assertEquals(instrument.getDescription(), note.getInstrument());
        assertEquals(duration, note.getDuration());
    }

    private void assertStatus(int message) {
        assertEquals(activity.getString(message), ((TextView) activity.findViewById(R.id.edit_status)).getText().toString());
    }

    private AlertDialog assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares against the latest dialog Robolectric recorded. The dialog is returned so the
        // caller can press its buttons.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private SoundPoolManager pool(String name) {
        // Reads the named private SoundPoolManager field of the editor's player.
        return TestSupport.get(editor.getPlayer(), name);
    }

    private void spinnerRight(View popup, int spinner) {
        // Each spinner view has its own button_right, found inside it, which steps its choice by
        // one.
        popup.findViewById(spinner).findViewById(R.id.button_right).performClick();
    }

    /** Runs the drum animation steps the render loop would, until every dropping drum has landed. */
    private void land() {
        // The cap of 100 steps keeps a drum that never lands from looping forever. The assertTrue
        // below then fails instead.
        for (int i = 0; i < 100 && !editor.getDroppingDrums().isEmpty(); i++) {
            editor.updateDroppingDrums();
        }
        assertTrue(editor.getDroppingDrums().isEmpty());
    }

    /**
     * Holds a note, pulls it down 60 px (past half a row, which starts the drag with the finger
     * held 60 px lower on the note), then carries it to another cell and lets go.
     */
    private void drag(int column, int row, float toColumn, int toRow) {
        long down = SystemClock.uptimeMillis();
        float x = centerOf(column);
        touch(view, MotionEvent.ACTION_DOWN, down, down, x, centerOf(row));
        // A still move 150 ms after the down is what puts the note in hand before the finger
        // moves.
        touch(view, MotionEvent.ACTION_MOVE, down, down + 150, x, centerOf(row));
        touch(view, MotionEvent.ACTION_MOVE, down, down + 200, x, centerOf(row) + 60);
        // The target x is scaled by CELL from the fractional column gap. Going from 3 to 4.6 moves
        // 1.6 * CELL.
        float toX = x + (toColumn - column) * TestSupport.CELL;
        touch(view, MotionEvent.ACTION_MOVE, down, down + 250, toX, centerOf(toRow) + 60);
        // The up event comes at the target with the same 60 px offset, so the note is dropped at
        // (toColumn, toRow).
        touch(view, MotionEvent.ACTION_UP, down, down + 300, toX, centerOf(toRow) + 60);
    }

    /** A quick one-finger pan along row 4 through the given screen x positions. */
    private void pan(float fromX, float... toX) {
        long down = SystemClock.uptimeMillis();
        float y = centerOf(4);
        touch(view, MotionEvent.ACTION_DOWN, down, down, fromX, y);
        // The first move goes 50 px left, 10 ms after the down.
        touch(view, MotionEvent.ACTION_MOVE, down, down + 10, fromX - 50, y);
        long t = down + 20;
        float x = fromX;
        for (float next : toX) {
            x = next;
            // Each target x follows 10 ms after the last. For pan(1550, 50, 1000) the moves reach
            // 1500, 50 and 1000 at +10, +20 and +30, and the up comes at 1000 at +40.
            touch(view, MotionEvent.ACTION_MOVE, down, t, x, y);
            t += 10;
        }
        // With no targets given, x stays at fromX, so the finger lifts where it went down.
        touch(view, MotionEvent.ACTION_UP, down, t, x, y);
    }
}
