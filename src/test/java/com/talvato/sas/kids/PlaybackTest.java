/*
 * Robolectric tests of song playback: the play toggle playing each column in turn at the tempo and
 * looping, scrubbing through PlaybackManager.playColumn, the slingshot that sets the tempo, and a
 * saved song that loads its samples before it plays. Sounds are checked on the Robolectric
 * ShadowSoundPools behind the player's regular, drum and extended SoundPoolManagers, which are
 * fetched by field name. Each test marks a sample loaded with notifyResourceLoaded before it
 * expects that sample to sound. Timing checks use the real clock, real sleeps and waitFor polling.
 */
package com.talvato.sas.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.PlaybackManager;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.view.NoteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void setUp() {
        TestSupport.skipTutorials();
        TestSupport.setMetronome(false);
    }

    private static int raw(String name) {
        // Resolves a raw sample's resource id by name from the app's package. getIdentifier gives
        // 0 for a name that does not exist.
        return TestSupport.context().getResources().getIdentifier(name, "raw", TestSupport.context().getPackageName());
    }

    private static ShadowSoundPool pool(SongEditor editor, String manager) {
        return TestSupport.soundPool((SoundPoolManager) TestSupport.get(editor.getPlayer(), manager));
    }

    private static void sleepReal(long millis) {
        try {
            // A real thread sleep, not Robolectric's clock, since the stopped play loop is given
            // real time to wake and end.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static long playedAt(ShadowSoundPool pool, int resId) {
        TestSupport.waitFor(() -> pool.wasResourcePlayed(resId));
        // The timestamp is taken when waitFor sees the play, so it is at most as exact as
        // waitFor's polling.
        return System.currentTimeMillis();
    }

    @Test
    public void playToggleSoundsEachColumnInTurnAtTheTempoLoopsAndStops() {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.SPACE);
        ComposingActivity activity = controller.get();
        SongEditor editor = activity.mSongEditor;
        ToggleButton play = (ToggleButton) activity.findViewById(R.id.button_play);
        // A new song starts playing, so this first click stops it before the notes are set up.
        play.performClick();
        assertFalse(editor.isPlaying());
        // Gives the stopped play loop time to wake and end, as a finger's next tap would.
        sleepReal(300);

        // Space's first chord is Am7, whose sixth tone from the top is E4.
        editor.setNote(new Position(0, 5), new Note(Instrument.PIANO.getDescription()));
        // A bass drum goes at column 4, row 15, and a gong at column 8, row 14, one and two 1.6 s
        // steps after the piano.
        editor.setNote(new Position(4, 15), new Note(Instrument.BASS_DRUM.getDescription()));
        editor.setNote(new Position(8, 14), new Note(Instrument.GONG.getDescription()));
        int piano = raw("piano_e4"), drum = raw("bass_drum1"), gong = raw("gong");
        ShadowSoundPool regular = pool(editor, "mRegularNoteSoundPoolManager");
        ShadowSoundPool drums = pool(editor, "mDrumNoteSoundPoolManager");
        // The gong is checked on the extended-note pool, not the drum pool.
        ShadowSoundPool extended = pool(editor, "mExtendedNoteSoundPoolManager");
        regular.notifyResourceLoaded(piano, true);
        drums.notifyResourceLoaded(drum, true);
        extended.notifyResourceLoaded(gong, true);

        // Tempo 75 gives 30000 / 75 = 400 ms a column, so the notes sound 1.6 s apart.
        play.performClick();
        assertTrue(editor.isPlaying());
        long start = playedAt(regular, piano);
        // Right after the piano sounds, the drum has not yet sounded, which shows the columns play
        // in order.
        assertFalse(drums.wasResourcePlayed(drum));
        playedAt(drums, drum);
        assertFalse(extended.wasResourcePlayed(gong));
        playedAt(extended, gong);
        // The piano plays at its instrument's volume on the left channel.
        assertEquals(Instrument.PIANO.getDescription().getVolume(),
                regular.getResourcePlaybacks(piano).get(0).leftVolume, 0.001f);

        // The song loops back to its first column after its 16 columns, 6.4 s.
        TestSupport.waitFor(() -> regular.getResourcePlaybacks(piano).size() > 1);
        long loop = System.currentTimeMillis() - start;
        // The bounds around the nominal 6.4 s allow for polling and scheduling delays on the real
        // clock.
        assertTrue("loop took " + loop, loop > 5400 && loop < 8000);

        play.performClick();
        assertFalse(editor.isPlaying());
        regular.clearPlayed();
        // 600 ms is longer than a 400 ms column, so a loop still running would have played
        // something by now.
        sleepReal(600);
        assertFalse(regular.wasResourcePlayed(piano));

        // Leaving the screen stops playback too.
        play.performClick();
        assertTrue(editor.isPlaying());
        // Pausing the activity is enough to stop playback.
        controller.pause();
        assertFalse(editor.isPlaying());
        controller.stop().destroy();
    }

    @Test
    public void scrubbingPlaysNotesStartingForwardsAndEndingBackwards() {
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.UNDERGROUND);
        SongEditor editor = controller.get().mSongEditor;
        ((ToggleButton) controller.get().findViewById(R.id.button_play)).performClick();
        // This note is three columns long, covering columns 2 to 4.
        editor.setNote(new Position(2, 5), new Note(Instrument.PIANO.getDescription(), 3));
        ShadowSoundPool regular = pool(editor, "mRegularNoteSoundPoolManager");
        int piano = raw("piano_e4");
        regular.notifyResourceLoaded(piano, true);
        PlaybackManager player = editor.getPlayer();

        // The render loop plays the column under the centre whenever it changes.
        assertTrue(player.playColumn(2, true));
        assertTrue(regular.wasResourcePlayed(piano));
        regular.clearPlayed();
        // playColumn returns whether anything was played. Moving forward onto column 4, inside the
        // note, plays nothing.
        assertFalse(player.playColumn(4, true));
        assertFalse(player.playColumn(2, false));
        // Moving backwards, neither the start column 2 nor the middle column 3 plays the note.
        assertFalse(player.playColumn(3, false));
        // Moving backwards onto the note's last column, 4, plays it.
        assertTrue(player.playColumn(4, false));
        assertTrue(regular.wasResourcePlayed(piano));
        TestSupport.close(controller);
    }

    /** One frame of the render loop's pan handling. */
    private static void frame(NoteView view, SongEditor editor) throws Exception {
        // updateViewPan is private, so reflection calls it exactly as one render frame would.
        Method update = NoteView.class.getDeclaredMethod("updateViewPan", SongEditor.class);
        update.setAccessible(true);
        update.invoke(view, editor);
    }

    private static int slingshot(int pull) throws Exception {
        // Each call opens its own Underground song, stops it, pulls it and returns the tempo it
        // ends up with. Calls therefore do not affect each other.
        ActivityController<ComposingActivity> controller = TestSupport.newSong(Template.UNDERGROUND);
        ComposingActivity activity = controller.get();
        SongEditor editor = activity.mSongEditor;
        ((ToggleButton) activity.findViewById(R.id.button_play)).performClick();
        NoteView view = TestSupport.sizedNoteView(activity);

        // Column 0 starts at the left edge; the stopped song's start is pulled past the centre.
        float from = 100, to = from + TestSupport.VIEW_SIZE / 2 + pull;
        long down = SystemClock.uptimeMillis();
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, down, down, from, 800);
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, down, down + 20, to, 800);
        // Sixty still moves 1 ms apart follow the pull before the release.
        for (int i = 0; i < 60; i++) {
            // Holding still lets the fling velocity die down before the release.
            TestSupport.touch(view, MotionEvent.ACTION_MOVE, down, down + 30 + i, to, 800);
        }
        // One frame runs while the pull is held and another after the release, so the pan handling
        // sees both states.
        frame(view, editor);
        TestSupport.touch(view, MotionEvent.ACTION_UP, down, down + 200, to, 800);
        frame(view, editor);
        TestSupport.idleMain();

        assertTrue(editor.isPlaying());
        // The slingshot starts playback while the play toggle stays unchecked.
        assertFalse(((ToggleButton) activity.findViewById(R.id.button_play)).isChecked());
        int tempo = editor.getTempo();
        TestSupport.close(controller);
        return tempo;
    }

    @Test
    public void slingshotSetsTheTempoFromThePullAndPlaysFromTheStart() throws Exception {
        // A pull of 200 px gives 200 * 0.75 + 17 = 167.
        assertEquals(167, slingshot(200));
        // 40 * 0.75 + 17 = 47 comes out as 70, and 600 * 0.75 + 17 = 467 comes out as 200, so the
        // tempo is held between those bounds.
        assertEquals(70, slingshot(40));
        assertEquals(200, slingshot(600));
    }

    @Test
    public void savedSongLoadsItsSoundsWithControlsLockedThenPlays() {
        // A piano note in row 5 at column 0 and a bass drum in row 15 at column 4.
        SongData saved = new SongData("p1510,b2504,", "Underground,", null, "Saved", false, 90, 1000L);
        ActivityController<ComposingActivity> controller = TestSupport.compose(ComposingActivity.class, saved);
        ComposingActivity activity = controller.get();
        SongEditor editor = activity.mSongEditor;
        ToggleButton play = (ToggleButton) activity.findViewById(R.id.button_play);

        assertFalse(editor.isPlaying());
        assertFalse(play.isEnabled());
        assertFalse(activity.findViewById(R.id.button_undo).isEnabled());
        // While the samples load, play and undo are disabled and the progress bar has moved to at
        // least 1.
        assertTrue(((ProgressBar) activity.findViewById(R.id.indicator_progress)).getProgress() >= 1);

        SoundPoolManager regular = TestSupport.get(editor.getPlayer(), "mRegularNoteSoundPoolManager");
        SoundPoolManager drums = TestSupport.get(editor.getPlayer(), "mDrumNoteSoundPoolManager");
        int piano = raw("piano_e4"), drum = raw("bass_drum1");
        // Both samples have to be queued on their pools before either can be marked loaded.
        TestSupport.waitFor(() -> regular.isQueued(piano) && drums.isQueued(drum));
        TestSupport.soundPool(regular).notifyResourceLoaded(piano, true);
        // With only one of the two samples loaded, playback still has not started.
        assertFalse(editor.isPlaying());
        TestSupport.soundPool(drums).notifyResourceLoaded(drum, true);

        // Once the last sample loads, the song plays by itself at its saved tempo of 90. The play
        // toggle comes back enabled but unchecked.
        TestSupport.waitFor(editor::isPlaying);
        assertEquals(90, editor.getTempo());
        assertTrue(play.isEnabled());
        assertFalse(play.isChecked());
        TestSupport.close(controller);
    }
}
