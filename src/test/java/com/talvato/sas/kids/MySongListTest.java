/*
 * Tests the saved songs screen: newest-first order with template art, opening a song into the
 * composer, saving it back in place, deleting with confirmation and a sound, the sticker shown
 * when empty, and alerts when loading or deleting fails. Songs are seeded through DatabaseHandler
 * and raw SQL before the screen opens. openList builds the activity and waits until its load
 * task's progress dialog is gone. openFirstSong taps the top row, builds the composer from the
 * resulting intent and reports its samples as loaded.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.kids.model.SongTranslator;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.view.EditorExitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySongListTest {

    @Before
    public void setUp() {
        TestSupport.skipTutorials();
    }

    private static DatabaseHandler db() {
        // A fresh handler on each call, so no connection is kept between steps.
        return new DatabaseHandler(TestSupport.context(), new SongTranslator());
    }

    private static void sql(String statement, Object... args) {
        SQLiteDatabase database = db().getWritableDatabase();
        database.execSQL(statement, args);
        // Closing after each statement keeps this handle from outliving its one statement.
        database.close();
    }

    /** Stores a song of the template with a two-column piano note at (3, 5) and the given tempo and date. */
    private static void store(String title, Template template, int tempo, long date) {
        // Starting from the template's default data gives the song that template's measures.
        SongEditor song = new SongTranslator().from(SongData.defaultFor(template.getDescription()));
        song.setNote(new Position(3, 5), new Note(Instrument.PIANO.getDescription(), 2), false);
        song.setTempo(tempo);
        song.setTitle(title);
        db().addSong(song);
        // addSong sets its own date, so it is overwritten here to control ordering; song_id is
        // matched against the title, so titles act as keys in these tests.
        sql("UPDATE savedSongs SET date = ? WHERE song_id = ?", date, title);
    }

    private static ActivityController<MySongListActivity> openList() {
        ActivityController<MySongListActivity> controller = Robolectric.buildActivity(MySongListActivity.class).setup();
        waitForTask();
        return controller;
    }

    /** Waits until the latest task's progress dialog is gone. */
    private static void waitForTask() {
        // A dialog button's click is posted to the main looper: run it first, so its task has started.
        TestSupport.idleMain();
        // Also true when there is no dialog or the latest is another kind, such as an error alert
        // shown after the progress dialog closed.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    private static ListView list(MySongListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_songs);
        // Posted row updates are run before the caller reads children or the adapter.
        TestSupport.idleMain();
        return list;
    }

    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when nothing is showing, so tests can check that no alert is up.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void listsSavedSongsNewestFirstWithTheirFirstTemplateArt() {
        // The dates make "New" newer even though it is stored second, so it must come first.
        store("Old", Template.FOREST, 100, 1000);
        store("New", Template.SEA, 100, 2000);
        ActivityController<MySongListActivity> controller = openList();
        ListView list = list(controller.get());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("New", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Old", ((TextView) second.findViewById(R.id.text_name)).getText().toString());
        // Background and thumbnail depend on the first template: SEA gives paper4 and the sea
        // thumb, FOREST gives paper2 and the forest thumb.
        assertEquals(R.drawable.list_item_paper4, drawableOf(first, R.id.image_list_item_background));
        assertEquals(R.drawable.list_item_sea, drawableOf(first, R.id.image_thumb));
        assertEquals(R.drawable.list_item_paper2, drawableOf(second, R.id.image_list_item_background));
        assertEquals(R.drawable.list_item_forest, drawableOf(second, R.id.image_thumb));
        TestSupport.close(controller);
    }

    /** Taps the first row of the list and opens the compose screen it asks for, with its samples loaded. */
    private static ActivityController<ComposingActivity> openFirstSong() {
        ActivityController<MySongListActivity> list = openList();
        ListView view = list(list.get());
        view.performItemClick(view.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is closed before the composer is built, so only one screen is live.
        TestSupport.close(list);
        assertEquals(ComposingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ComposingActivity> controller = Robolectric.buildActivity(ComposingActivity.class, intent).setup();
        ComposingActivity activity = controller.get();
        Object player = activity.mSongEditor.getPlayer();
        // The device reports each sample of the bulk load as loaded.
        TestSupport.waitFor(() -> {
            for (String pool : new String[] {"mRegularNoteSoundPoolManager", "mDrumNoteSoundPoolManager", "mExtendedNoteSoundPoolManager"}) {
                SoundPoolManager manager = TestSupport.get(player, pool);
                synchronized (manager) {
                    SparseIntArray sounds = TestSupport.get(manager, "mNoteSounds");
                    // Unlike GrooveListTest, only the exact value -1 is treated as pending here.
                    for (int i = 0; i < sounds.size(); i++) {
                        if (sounds.valueAt(i) == -1) {
                            TestSupport.soundPool(manager).notifyResourceLoaded(sounds.keyAt(i), true);
                        }
                    }
                }
            }
            // Polling ends once the activity's private flag says the bulk load is complete.
            return TestSupport.<Boolean>get(activity, "isBulkLoadComplete");
        });
        return controller;
    }

    @Test
    public void tappingASongOpensItWithItsNotesTempoAndTitle() {
        store("Tune", Template.JUNGLE, 90, 1000);
        ActivityController<ComposingActivity> controller = openFirstSong();
        ComposingActivity activity = controller.get();
        Note note = activity.mSongEditor.getNote(3, 5);
        assertEquals(Instrument.PIANO.getDescription(), note.getInstrument());
        // The two-column piano note placed by store comes back with duration 2.
        assertEquals(2, note.getDuration());
        assertEquals(90, activity.mSongEditor.getTempo());
        assertEquals(Template.JUNGLE.getDescription(), activity.mSongEditor.getMeasures().get(0));
        assertEquals("Tune", ((TextView) activity.findViewById(R.id.edit_title)).getText().toString());
        // An opened song is expected to be playing once its samples are loaded.
        assertTrue(activity.mSongEditor.isPlaying());
        TestSupport.close(controller);
    }

    @Test
    public void savingAnOpenedSongUpdatesItInPlace() {
        store("Tune", Template.JUNGLE, 90, 1000);
        ActivityController<ComposingActivity> controller = openFirstSong();
        ComposingActivity activity = controller.get();
        TestSupport.tap(TestSupport.sizedNoteView(activity), 8, 2);
        activity.onBackPressed();
        // The exit overlay is reached through the private fields mExitDialog and exitView.
        View overlay = TestSupport.get(TestSupport.<EditorExitDialog>get(activity, "mExitDialog"), "exitView");
        // The overlay is prefilled with the opened song's title.
        assertEquals("Tune", ((TextView) overlay.findViewById(R.id.text_title)).getText().toString());
        overlay.findViewById(R.id.button_save).performClick();
        TestSupport.waitFor(activity::isFinishing);
        TestSupport.close(controller);
        List<SongData> songs = db().getAllSongData();
        // Exactly one row: the opened song is updated, not stored again as a copy.
        assertEquals(1, songs.size());
        // Decoding the stored data checks both the original note and the one just tapped in.
        SongEditor saved = new SongTranslator().from(songs.get(0));
        assertEquals("Tune", saved.getTitle());
        assertEquals(2, saved.getNote(3, 5).getDuration());
        assertEquals(Instrument.PIANO.getDescription(), saved.getNote(8, 2).getInstrument());
    }

    @Test
    public void trashAsksThenDeletesTheSongAndPlaysTheDeleteSound() {
        store("Tune", Template.DESERT, 100, 1000);
        ActivityController<MySongListActivity> controller = openList();
        MySongListActivity activity = controller.get();
        View trash = list(activity).getChildAt(0).findViewById(R.id.button_delete);
        trash.performClick();
        assertEquals("Delete \"Tune\"?", alertMessage());
        // Cancelling the question must leave the song stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMain();
        assertEquals(1, db().getAllSongData().size());

        trash.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs as a task with a progress dialog, so the test waits for it like a load.
        waitForTask();
        assertTrue(db().getAllSongData().isEmpty());
        // Both the database and the list's adapter must be empty afterwards.
        assertEquals(0, list(activity).getAdapter().getCount());
        // The delete sample is reported as loaded to the shadow pool before checking that it was
        // played.
        TestSupport.soundPool(activity.getSoundManager()).notifyResourceLoaded(R.raw.delete, true);
        assertTrue(TestSupport.soundPool(activity.getSoundManager()).wasResourcePlayed(R.raw.delete));
        TestSupport.close(controller);
    }

    @Test
    public void withNoSongsTheStickerLeadsToTheTemplateChooser() {
        ActivityController<MySongListActivity> controller = openList();
        MySongListActivity activity = controller.get();
        assertEquals(0, list(activity).getAdapter().getCount());
        View sticker = activity.findViewById(R.id.layout_sticker);
        // isShown is true only if the sticker and all its ancestors are visible.
        assertTrue(sticker.isShown());
        sticker.performClick();
        assertEquals(ChooseTemplateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A second tap during the exit animation does nothing.
        sticker.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.close(controller);
    }

    @Test
    public void aFailedLoadOrDeleteShowsItsAlert() {
        // With the table gone, the load query fails.
        sql("DROP TABLE savedSongs");
        ActivityController<MySongListActivity> controller = openList();
        assertEquals("The songs could not be loaded.", alertMessage());
        // A failed load shows no sticker, so the error is not presented as an empty list.
        assertNull(controller.get().findViewById(R.id.layout_sticker));
        TestSupport.close(controller);

        store("Tune", Template.DESERT, 100, 1000);
        controller = openList();
        View row = list(controller.get()).getChildAt(0);
        // The table is dropped after the row is shown, so the delete fails while the row is still
        // on screen.
        sql("DROP TABLE savedSongs");
        row.findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask();
        assertEquals("The song could not be deleted.", alertMessage());
        // The row stays when the delete fails.
        assertEquals(1, list(controller.get()).getAdapter().getCount());

        // A failed reload on resume: the rows change only when its result reaches the main
        // thread, and the list view is told of the emptied list.
        List<Runnable> loads = new ArrayList<Runnable>();
        // Task bodies are collected instead of run, so the test decides when the reload's
        // background work happens.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller.pause().resume();
        ListView view = (ListView) controller.get().findViewById(R.id.list_songs);
        // Only the background part runs here; its result is not yet delivered, so the adapter
        // still reports the old row.
        loads.get(0).run();
        assertEquals(1, view.getAdapter().getCount());
        TestSupport.idleMain();
        assertEquals("The songs could not be loaded.", alertMessage());
        // The ListView's own count is checked, not just the adapter's, to confirm the view saw the
        // emptied list.
        assertEquals(0, view.getCount());
        TestSupport.close(controller);
    }
}
