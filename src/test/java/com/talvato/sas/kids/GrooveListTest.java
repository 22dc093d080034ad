/*
 * Drives the groove list in Robolectric: reaching it from the home screen, checking the rows built
 * from the bundled grooves, checking how their data is parsed, and opening one groove in the
 * composer to save a copy. setUp makes paused AsyncTasks run inline so background loads finish
 * during activity setup. openList is shared by every test and returns a list whose row views
 * already exist. finishLoading reports each requested sample as loaded, so the composer's bulk
 * load can complete before its screen is checked.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.song.PlaybackManager;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.kids.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrooveListTest {

    @Before
    public void setUp() {
        // With AsyncTask work run on the calling thread, the list's load has finished by the time
        // setup() returns, so openList only has to drain main-looper posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the groove list from the home screen's Grooves button and waits for its rows. */
    private static GrooveListActivity openList() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.button_open_grooves).performClick();
        // The home button's intent is captured rather than launched, and building the list from it
        // passes on whatever extras the button set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        GrooveListActivity list = Robolectric.buildActivity(GrooveListActivity.class, intent).setup().get();
        TestSupport.idleMain();
        // Robolectric's ListView does not lay out rows by itself; populateItems creates them so
        // getChildAt(i) returns the row for adapter position i.
        shadowOf((ListView) list.findViewById(R.id.list_songs)).populateItems();
        return list;
    }

    private static int resId(ImageView view) {
        // Drawables are compared by the resource id they were created from, since two Drawable
        // instances from the same resource are not equal objects.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsEveryGrooveWithItsBackgroundAndFeaturedIcons() {
        ListView rows = (ListView) openList().findViewById(R.id.list_songs);
        String[] titles = {"Jungle Beat", "Sea Song", "Space Walk", "Island Party"};
        int[] backgrounds = {R.drawable.list_item_paper2, R.drawable.list_item_paper4,
                R.drawable.list_item_paper3, R.drawable.list_item_paper3};
        // Instruments first, then categories; the empty <categories/> name is unknown and dropped.
        int[][] icons = {
                {R.drawable.instrument_bass_drum_alternative, R.drawable.instrument_snare_drum_alternative,
                        R.drawable.instrument_hi_hat_alternative, R.drawable.category_drums_alternative},
                {R.drawable.instrument_piano_alternative, R.drawable.instrument_electric_bass_alternative},
                {},
                {R.drawable.instrument_xylophone_alternative, R.drawable.instrument_hi_bongo_alternative,
                        R.drawable.category_percussion_alternative}};
        // Checking the count first means an extra or missing groove fails here, before the row
        // loop could index past the expected arrays.
        assertEquals(titles.length, rows.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.text_name)).getText().toString());
            assertEquals(backgrounds[i], resId((ImageView) row.findViewById(R.id.image_list_item_background)));
            ViewGroup featured = (ViewGroup) row.findViewById(R.id.layout_featured_items);
            // Every child of the featured layout is read, so both the order and the number of
            // icons are checked; the third groove must show none at all.
            int[] shown = new int[featured.getChildCount()];
            for (int k = 0; k < shown.length; k++) {
                shown[k] = resId((ImageView) featured.getChildAt(k));
            }
            // The title is passed as the assertion message so a failure names the groove whose
            // icons differ.
            assertArrayEquals(titles[i], icons[i], shown);
        }
    }

    @Test
    public void firstVisitShowsTheGroovesStickerOnce() {
        String message = TestSupport.context().getString(R.string.tutorial_grooves_message);
        View sticker = openList().findViewById(R.id.layout_root).findViewById(R.id.text_sticker);
        assertEquals(message, ((TextView) sticker).getText().toString());
        // The second openList builds a new home screen and list, so a missing sticker shows the
        // first visit was remembered beyond that activity instance.
        assertNull(openList().findViewById(R.id.layout_root).findViewById(R.id.text_sticker));
    }

    @Test
    public void parsingGivesTempo100WhenMissingAndJoinsWrappedContentLines() {
        GrooveListActivity list = openList();
        // Adapter positions follow the list order checked above: 0 is Jungle Beat, 1 Sea Song and
        // 2 Space Walk.
        SongData jungle = list.mSongListAdapter.getItem(0);
        // The content is compared as one exact string, so a line break or a missing separator left
        // where the content was wrapped would fail the match.
        assertEquals("b2500,h2400,h2502,s2504,h2404,h2506,b2508,h2408,b25010,h24010,s25012,h24012,h25014,",
                jungle.cipher);
        assertEquals("Jungle,", jungle.templates);
        assertEquals(140, jungle.tempo);
        // 100 is the value expected for a groove that gives no tempo of its own.
        assertEquals(100, list.mSongListAdapter.getItem(1).tempo);
        assertEquals(75, list.mSongListAdapter.getItem(2).tempo);
    }

    @Test
    public void tappedGrooveOpensEditedWithoutMetronomeOrTutorialAndSavesAsNumberedCopy() {
        GrooveListActivity list = openList();
        // Position 3 is Island Party, the last of the four rows.
        shadowOf((ListView) list.findViewById(R.id.list_songs)).performItemClick(3);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(GrooveComposingActivity.class.getName(), intent.getComponent().getClassName());
        // The composer is built from the captured intent, so the groove it opens comes from the
        // extras the list set on it.
        ActivityController<GrooveComposingActivity> controller =
                Robolectric.buildActivity(GrooveComposingActivity.class, intent).setup();
        GrooveComposingActivity groove = controller.get();
        SongEditor editor = groove.mSongEditor;

        // The tempo of 110 and the two ISLAND measures are the values expected from Island Party's
        // data.
        assertEquals(110, editor.getTempo());
        assertEquals(Arrays.asList(Template.ISLAND.getDescription(), Template.ISLAND.getDescription()),
                editor.getMeasures());
        assertEquals(Instrument.XYLOPHONE.getDescription(), editor.getNote(0, 4).getInstrument());
        // Three notes share the first coordinate 28: a two-long note at row 3 plus high bongo and
        // clave at rows 15 and 14, so notes at one column stay distinct.
        assertEquals(2, editor.getNote(28, 3).getDuration());
        assertEquals(Instrument.HIGH_BONGO.getDescription(), editor.getNote(28, 15).getInstrument());
        assertEquals(Instrument.CLAVE.getDescription(), editor.getNote(28, 14).getInstrument());
        // The metronome is expected off even though this test never changed that setting.
        assertFalse(editor.isMetronomeEnabled());

        // The sticker is checked only after loading completes, so a tutorial shown at that point
        // would still be caught.
        finishLoading(groove);
        assertNull(groove.findViewById(R.id.layout_desk).findViewById(R.id.text_sticker));

        // Back brings up the exit choices instead of leaving, which is why the save button must
        // exist and be visible before it is clicked.
        groove.onBackPressed();
        View save = groove.findViewById(R.id.button_save);
        assertNotNull(save);
        assertTrue(save.isShown());
        save.performClick();
        // Saving may complete later, so the test polls until the composer is finishing.
        TestSupport.waitFor(groove::isFinishing);
        List<String> saved = new ArrayList<String>();
        // A new DatabaseHandler reads back what was actually stored, not the editor's state in
        // memory.
        for (SongData data : new DatabaseHandler(groove, new com.talvato.sas.kids.model.SongTranslator()).getAllSongData()) {
            saved.add(data.title);
        }
        // Exactly one stored song, with the groove's name followed by " 1": the groove itself is
        // not stored, only the numbered copy.
        assertEquals(Arrays.asList("Island Party 1"), saved);
        TestSupport.close(controller);
    }

    /** Plays the device's part: every sample the bulk load asked for reports loaded. */
    private static void finishLoading(ComposingActivity activity) {
        PlaybackManager player = activity.mSongEditor.getPlayer();
        // Polls until the activity's private isBulkLoadComplete flag is true; each pass reports as
        // loaded any sample still pending in any of the three pools.
        TestSupport.waitFor(() -> {
            for (String name : new String[] {"mRegularNoteSoundPoolManager", "mDrumNoteSoundPoolManager",
                    "mExtendedNoteSoundPoolManager"}) {
                SoundPoolManager manager = TestSupport.get(player, name);
                // Holding the manager's monitor while walking mNoteSounds keeps the walk
                // consistent with any code that changes the map under the same lock.
                synchronized (manager) {
                    SparseIntArray sounds = TestSupport.get(manager, "mNoteSounds");
                    // Walking from the last index down means an entry removed by the callback
                    // cannot shift an entry that has not been visited yet.
                    for (int i = sounds.size() - 1; i >= 0; i--) {
                        // A value below zero is taken to mean the sample was requested but not yet
                        // reported; its key is the id passed to the pool's load callback.
                        if (sounds.valueAt(i) < 0) {
                            TestSupport.soundPool(manager).notifyResourceLoaded(sounds.keyAt(i), true);
                        }
                    }
                }
            }
            // The loop repeats while the flag is false, so samples requested after an earlier pass
            // are reported too.
            return TestSupport.<Boolean>get(activity, "isBulkLoadComplete");
        });
    }
}
