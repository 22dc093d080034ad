/*
 * Robolectric tests of titling and saving songs from ComposingActivity. They cover the title box
 * limits, when Back shows the exit overlay, numbered default titles, the rename dialog for a taken
 * title with cancel, rename and Replace, and a save that fails. Saved songs are read back through
 * a new DatabaseHandler with a SongTranslator on every helper call. Songs made by editAndBack
 * differ only in the column of their one piano note. The tests tell them apart by the cipher entry
 * that column gives, such as "p1513," for column 3.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.kids.model.SongTranslator;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.view.EditorExitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveSongTest {

    @Before
    public void setUp() {
        TestSupport.skipTutorials();
    }

    private static DatabaseHandler db() {
        // A new handler per call, so each read sees what the activity has saved up to that point.
        return new DatabaseHandler(TestSupport.context(), new SongTranslator());
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (SongData data : db().getAllSongData()) {
            titles.add(data.title);
        }
        // The titles are sorted so that list comparisons do not depend on the database's row
        // order.
        Collections.sort(titles);
        return titles;
    }

    private static String cipher(String title) {
        for (SongData data : db().getAllSongData()) {
            if (data.title.equals(title)) {
                return data.cipher;
            }
        }
        // Returns null when no saved song has that title.
        return null;
    }

    /** Opens a new song, taps a piano note into the given column and presses Back. */
    private static ActivityController<ComposingActivity> editAndBack(int column) {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.DESERT);
        TestSupport.tap(TestSupport.sizedNoteView(controller.get()), column, 5);
        // Back on an edited song shows the exit overlay instead of finishing.
        controller.get().onBackPressed();
        return controller;
    }

    private static View overlay(ComposingActivity activity) {
        // The exit dialog and its overlay view are private fields, read by name through
        // TestSupport.get.
        EditorExitDialog dialog = TestSupport.get(activity, "mExitDialog");
        return TestSupport.get(dialog, "exitView");
    }

    private static void save(ComposingActivity activity, String title) {
        View overlay = overlay(activity);
        // A null title leaves the overlay's current title, so the default title gets saved.
        if (title != null) {
            ((TextView) overlay.findViewById(R.id.text_title)).setText(title);
        }
        overlay.findViewById(R.id.button_save).performClick();
    }

    private static void finish(ActivityController<ComposingActivity> controller) {
        // The activity finishes only after the save completes, so this polls for it before
        // closing.
        TestSupport.waitFor(() -> controller.get().isFinishing());
        TestSupport.close(controller);
    }

    private static AlertDialog waitForRenameDialog() {
        // Of all the alerts, only the rename dialog's view is an EditText. Waiting for one that is
        // showing avoids matching other alerts.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void titleBoxTakes25CharactersAndRestoresAnEmptiedTitleOnLeaving() {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.DESERT);
        ComposingActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.edit_title);
        assertEquals("My Song", title.getText().toString());
        assertTrue(title.requestFocus());
        title.setText("abcdefghijklmnopqrstuvwxyz0123");
        // The 30-character text is cut to its first 25 characters.
        assertEquals("abcdefghijklmnopqrstuvwxy", title.getText().toString());
        title.setText("");
        title.clearFocus();
        // Emptying the box and then leaving it puts the default title back.
        assertEquals("My Song", title.getText().toString());
        TestSupport.close(controller);
    }

    @Test
    public void backShowsTheExitOverlayOnlyForAnEditedOrRetitledSong() {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.DESERT);
        // An unedited, untitled song finishes straight away on Back.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        TestSupport.close(controller);

        controller = TestSupport.newSong(Template.DESERT);
        ComposingActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.edit_title)).setText("Tune");
        activity.onBackPressed();
        View overlay = overlay(activity);
        assertTrue(overlay.isShown());
        TextView overlayTitle = (TextView) overlay.findViewById(R.id.text_title);
        assertEquals("Tune", overlayTitle.getText().toString());
        overlayTitle.setText("abcdefghijklmnopqrstuvwxyz0123");
        // The overlay's title box has the same 25-character limit.
        assertEquals(25, overlayTitle.length());
        // Back while the overlay is showing hides it, and the next Back shows it again.
        activity.onBackPressed();
        assertFalse(overlay.isShown());
        activity.onBackPressed();
        overlay.findViewById(R.id.button_cancel).performClick();
        assertFalse(overlay.isShown());
        // Cancel hides the overlay and keeps the activity open.
        assertFalse(activity.isFinishing());
        TestSupport.close(controller);

        controller = editAndBack(2);
        overlay = overlay(controller.get());
        assertTrue(overlay.isShown());
        overlay.findViewById(R.id.button_nosave).performClick();
        assertTrue(controller.get().isFinishing());
        TestSupport.close(controller);
        // Leaving without saving stores nothing.
        assertTrue(titles().isEmpty());
    }

    @Test
    public void newSongsAreSavedUnderTheNumberedDefaultTitle() {
        ActivityController<ComposingActivity> controller = editAndBack(2);
        assertEquals("My Song", ((TextView) overlay(controller.get()).findViewById(R.id.text_title)).getText().toString());
        save(controller.get(), null);
        finish(controller);
        controller = editAndBack(3);
        save(controller.get(), null);
        finish(controller);
        // The default title gets a number from 1 upward: the first save is "My Song 1" and the
        // next is "My Song 2".
        assertEquals(List.of("My Song 1", "My Song 2"), titles());
        assertTrue(cipher("My Song 2").contains("p1513,"));
    }

    @Test
    public void savingUnderATakenTitleOffersTheNextFreeNumberAndRenames() {
        ActivityController<ComposingActivity> controller = editAndBack(2);
        save(controller.get(), "Tune");
        finish(controller);
        assertEquals(List.of("Tune"), titles());

        controller = editAndBack(3);
        save(controller.get(), "Tune");
        AlertDialog dialog = waitForRenameDialog();
        // With "Tune" taken, the dialog suggests "Tune 1".
        assertEquals("Tune 1", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // The negative button closes the dialog without saving or finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMain();
        assertFalse(dialog.isShowing());
        assertFalse(controller.get().isFinishing());

        save(controller.get(), "Tune");
        dialog = waitForRenameDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Tune two");
        // The positive button saves under the edited name, so both songs are kept.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish(controller);
        assertEquals(List.of("Tune", "Tune two"), titles());
    }

    @Test
    public void replaceOverwritesTheTakenTitleAndClosesTheScreen() {
        ActivityController<ComposingActivity> controller = editAndBack(2);
        save(controller.get(), "Tune");
        finish(controller);

        controller = editAndBack(7);
        save(controller.get(), "Tune");
        AlertDialog dialog = waitForRenameDialog();
        // The neutral button is Replace. It overwrites the stored "Tune", leaving one song whose
        // note is at column 7 instead of column 2.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        finish(controller);
        assertEquals(List.of("Tune"), titles());
        assertTrue(cipher("Tune").contains("p1517,"));
        assertFalse(cipher("Tune").contains("p1512,"));

        // Saved again under the title it already has, Replace keeps the updated song.
        controller = editAndBack(9);
        controller.get().mSongEditor.setTitle("Tune");
        // Persisting directly under the song's own title still brings up the rename dialog.
        new SongPersistanceManager(controller.get(), controller.get().mSongEditor, "Tune").persist(true);
        waitForRenameDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        finish(controller);
        assertEquals(List.of("Tune"), titles());
        assertTrue(cipher("Tune").contains("p1519,"));
    }

    private static void store(String... titles) {
        for (String title : titles) {
            // Stored songs are default Desert songs that differ only in their titles.
            SongEditor song = new SongTranslator().from(SongData.defaultFor(Template.DESERT.getDescription()));
            song.setTitle(title);
            db().addSong(song);
        }
    }

    @Test
    public void defaultTitleTakesTheFirstFreeNumberInNumericOrder() {
        store("My Song 1", "My Song 3");
        ActivityController<ComposingActivity> controller = editAndBack(2);
        save(controller.get(), null);
        finish(controller);
        // With 1 and 3 taken, the first free number is 2.
        assertTrue(titles().contains("My Song 2"));

        store("My Song 4", "My Song 5", "My Song 6", "My Song 7", "My Song 8", "My Song 9", "My Song 10");
        controller = editAndBack(2);
        save(controller.get(), null);
        finish(controller);
        // With 1 to 10 taken, the next is 11. Ordered as text, "My Song 10" would come before "My
        // Song 2".
        assertTrue(titles().contains("My Song 11"));
    }

    @Test
    public void aFailedSaveShowsAnAlertAndKeepsTheScreen() {
        SQLiteDatabase sql = db().getWritableDatabase();
        // Dropping the songs table before editing makes the later save fail.
        sql.execSQL("DROP TABLE savedSongs");
        sql.close();
        ActivityController<ComposingActivity> controller = editAndBack(2);
        save(controller.get(), null);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Failed to save song".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // After the "Failed to save song" alert, the screen stays open.
        assertFalse(controller.get().isFinishing());
        TestSupport.close(controller);
    }
}
