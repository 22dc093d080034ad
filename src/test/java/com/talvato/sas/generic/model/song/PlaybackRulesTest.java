/*
 * Robolectric tests of PlaybackManager and SoundPoolManager. They cover which sample a grid cell
 * names, how long each column lasts, how a bulk load blocks playback until every pool reports its
 * sounds, how the play loop stops, and how a sound pool manager queues plays until a sample loads.
 * Private fields and methods are reached through TestSupport and reflection, and loads are
 * completed by hand through the Robolectric sound pool shadow.
 */
package com.talvato.sas.generic.model.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.kids.TestSupport;
import com.talvato.sas.kids.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private final Context context = TestSupport.context();
    private final InstrumentDescription piano = Instrument.PIANO.getDescription();

    /**
     * Builds an editor over the given measures with no authors and sets up its player, which the
     * tests then drive directly.
     */
    private SongEditor song(Template... templates) {
        ArrayList<TemplateDescription> measures = new ArrayList<TemplateDescription>();
        for (Template template : templates) {
            measures.add(template.getDescription());
        }
        SongEditor editor = new SongEditor(new Song(measures, new ArrayList<String>()));
        editor.setupPlayer(context);
        return editor;
    }

    /**
     * Resolves a raw resource by name; 0 means there is no such resource, so a nonzero result
     * shows that a generated id names a real sample.
     */
    private int raw(String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    private ShadowSoundPool pool(PlaybackManager player, String name) {
        return TestSupport.soundPool((SoundPoolManager) TestSupport.get(player, name));
    }

    @Test
    public void noteIdsNameTheSampleOfTheCellsToneOrTheDrum() {
        PlaybackManager player = song(Template.DESERT).getPlayer();
        TemplateDescription desert = Template.DESERT.getDescription();
        // Desert plays Am7 in the first half of a measure and E7b9 in the second.
        assertEquals("piano_e5", player.generateNoteId(desert, piano, 0, 0));
        // Column 24 is expected to take its tone from the second chord, so row 4 yields a
        // different sample than it would in column 0.
        assertEquals("piano_ab4", player.generateNoteId(desert, piano, 24, 4));
        // The drum rows have no tone, so a melodic note there takes the bare id.
        assertEquals("piano", player.generateNoteId(desert, piano, 0, 13));
        // Drum ids carry no tone, only the drum's own sample name, whatever the column.
        assertEquals("bass_drum1", player.generateNoteId(desert, Instrument.BASS_DRUM.getDescription(), 3, 2));
        assertTrue(raw(player.generateNoteId(desert, piano, 24, 4)) != 0);
    }

    @Test
    public void intervalFollowsTheTempoAndSwingsPairsOfColumns() throws Exception {
        SongEditor editor = song(Template.SEA);
        // getInterval is private, so it is called by reflection and its long result comes back
        // boxed.
        Method interval = PlaybackManager.class.getDeclaredMethod("getInterval", int.class);
        interval.setAccessible(true);
        assertEquals(250L, interval.invoke(editor.getPlayer(), 3));
        editor.setSwing(true);
        // With swing, a pair of columns keeps roughly its straight length of 500 ms but splits it
        // unevenly: 333 for column 2 and 166 for column 3, summing to 499.
        assertEquals(333L, interval.invoke(editor.getPlayer(), 2));
        assertEquals(166L, interval.invoke(editor.getPlayer(), 3));
        editor.setSwing(false);
        editor.setTempo(100);
        // The player is set up again after the tempo change; at tempo 100 a column lasts 300 ms,
        // six fifths of the earlier 250.
        editor.setupPlayer(context);
        assertEquals(300L, interval.invoke(editor.getPlayer(), 3));
    }

    @Test
    public void bulkLoadLoadsEachSoundOnceAndBlocksPlaybackUntilDone() {
        SongEditor editor = song(Template.SEA);
        // Both piano notes sit on row 5 and are expected to need the same piano_e4 sample, so the
        // regular pool has one sample to load for them.
        editor.setNote(new Position(0, 5), new Note(piano), false);
        editor.setNote(new Position(1, 5), new Note(piano), false);
        editor.setNote(new Position(2, 15), new Note(Instrument.HI_HAT.getDescription()), false);
        PlaybackManager player = editor.getPlayer();
        AtomicInteger completed = new AtomicInteger();

        // bulkLoad returns true when it starts and false while a load is already running; during
        // the load, playing a column is refused and starting playback throws.
        assertTrue(player.bulkLoad(completed::incrementAndGet));
        assertTrue(player.isBulkLoading());
        assertFalse(player.bulkLoad(completed::incrementAndGet));
        assertFalse(player.playColumn(0));
        try {
            player.start(0, 120);
            fail("playback started during a bulk load");
        } catch (IllegalStateException expected) {
            // playback waits for the load
        }

        SoundPoolManager regular = TestSupport.get(player, "mRegularNoteSoundPoolManager");
        SoundPoolManager drums = TestSupport.get(player, "mDrumNoteSoundPoolManager");
        int note = raw("piano_e4"), hat = raw("hi_hat1");
        // Loads are queued off the test thread, so the test waits until both pools have queued
        // their sample before reporting it loaded.
        TestSupport.waitFor(() -> regular.isQueued(note) && drums.isQueued(hat));
        TestSupport.soundPool(regular).notifyResourceLoaded(note, true);
        // One pool finishing is not enough; the load ends only after the drum pool reports too,
        // and the callback then runs exactly once.
        assertTrue(player.isBulkLoading());
        TestSupport.soundPool(drums).notifyResourceLoaded(hat, true);
        TestSupport.waitFor(() -> !player.isBulkLoading());
        assertEquals(1, completed.get());
        assertTrue(player.playColumn(0));

        // Sounds already loaded, or none at all, finish a bulk load without waiting for the pool.
        assertTrue(player.bulkLoad(completed::incrementAndGet));
        TestSupport.waitFor(() -> completed.get() == 2);
        // A song with no notes has nothing to load, yet its callback still runs.
        PlaybackManager empty = song(Template.SEA).getPlayer();
        assertTrue(empty.bulkLoad(completed::incrementAndGet));
        TestSupport.waitFor(() -> completed.get() == 3);

        // The reverse rule: while playback runs, starting a bulk load throws.
        player.start(0, 120);
        try {
            player.bulkLoad(completed::incrementAndGet);
            fail("bulk load started during playback");
        } catch (IllegalStateException expected) {
            // loading waits for playback to stop
        } finally {
            // Releasing in finally stops the play loop even when an assertion fails.
            player.releaseResources();
        }
    }

    @Test
    public void stoppingOrReleasingEndsThePlayLoop() {
        PlaybackManager player = song(Template.SEA).getPlayer();
        // The manager's executor is read so the test can watch its play loop start and finish.
        ThreadPoolExecutor executor = TestSupport.get(player, "mExecutorService");
        player.start(0, 600);
        // Waiting for one active task makes sure the loop is running before it is stopped.
        TestSupport.waitFor(() -> executor.getActiveCount() == 1);
        player.stopPlayback();
        player.start(0, 600);
        // The stopped loop ends although the flag was set again before it woke.
        TestSupport.waitFor(() -> executor.getCompletedTaskCount() == 1);
        // Releasing clears the playing flag set by the second start and shuts the executor down.
        player.releaseResources();
        assertFalse(player.isPlaying());
        TestSupport.waitFor(executor::isTerminated);
    }

    @Test
    public void soundPoolManagerQueuesPlaysWhileLoadingAndRetriesAFailedLoad() {
        SoundPoolManager manager = new SoundPoolManager(context);
        ShadowSoundPool pool = TestSupport.soundPool(manager);
        int open = raw("open"), undo = raw("undo");

        // loadNote answers -1 for resource id 0.
        assertEquals(-1, manager.loadNote(0));
        // Plays requested before the sample loads are queued rather than sent to the pool, and
        // each keeps its own volume.
        manager.play(open, 0.5f);
        manager.play(open, 0.25f);
        assertTrue(manager.isQueued(open));
        assertFalse(manager.isLoaded(open));
        assertFalse(pool.wasResourcePlayed(open));

        // Once loaded, both queued plays reach the pool in order, the second at volume 0.25, and
        // later plays go straight through.
        pool.notifyResourceLoaded(open, true);
        assertTrue(manager.isLoaded(open));
        assertEquals(2, pool.getResourcePlaybacks(open).size());
        assertEquals(0.25f, pool.getResourcePlaybacks(open).get(1).leftVolume, 0.001f);
        manager.play(open);
        assertEquals(3, pool.getResourcePlaybacks(open).size());

        manager.play(undo);
        // A failed load drops the queued play and clears the queue entry; loadNote then returns 0
        // and queues the sample again.
        pool.notifyResourceLoaded(undo, false);
        assertFalse(pool.wasResourcePlayed(undo));
        assertFalse(manager.isQueued(undo));
        assertEquals(0, manager.loadNote(undo));
        assertTrue(manager.isQueued(undo));
        manager.releaseResources();
    }
}
