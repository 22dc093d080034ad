/*
 * Each test gets an editor over two Forest measures with a player set up, releases it afterwards,
 * and checks the grid through getNote and the undo stack. Cells are Positions with x as the column
 * and y as the row; drums land on rows 13 to 15, with 15 at the bottom.
 */
package com.talvato.sas.generic.model.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.kids.model.Template;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The editing rules under the compose screen: durations, moves, drums, measures and undo. */
@RunWith(RobolectricTestRunner.class)
public class SongEditorRulesTest {

    private static final InstrumentDescription PIANO = Instrument.PIANO.getDescription();
    private static final InstrumentDescription BASS = Instrument.BASS_DRUM.getDescription();
    private static final InstrumentDescription SNARE = Instrument.SNARE_DRUM.getDescription();
    private static final InstrumentDescription HAT = Instrument.HI_HAT.getDescription();
    private static final TemplateDescription FOREST = Template.FOREST.getDescription();

    private SongEditor editor;

    @Before
    public void setUp() {
        List<TemplateDescription> measures = new ArrayList<TemplateDescription>();
        measures.add(FOREST);
        measures.add(FOREST);
        editor = new SongEditor(new Song(measures, new ArrayList<String>()));
        editor.setupPlayer(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        editor.releaseResources();
    }

    @Test
    public void durationFollowsDeltaWithinBoundsAndOnlyDoneChangesAreUndone() {
        Position p = at(2, 4);
        editor.setNote(p, new Note(PIANO));
        // Starting from 1, +5 gives 6 and +3 is refused, leaving 6; -4 gives 2, and -2 is refused
        // because it would reach 0.
        editor.changeDuration(p, 5);
        editor.changeDuration(p, 3);
        assertEquals(6, duration(p));
        editor.changeDuration(p, -4);
        assertEquals(2, duration(p));
        editor.changeDuration(p, -2);
        assertEquals(2, duration(p));

        // Undo walks back only the accepted steps: the -4 back to 6, the +5 back to 1, then the
        // placement itself, after which nothing is left to undo.
        assertTrue(editor.undo());
        assertEquals(6, duration(p));
        assertTrue(editor.undo());
        assertEquals(1, duration(p));
        assertTrue(editor.undo());
        assertNull(editor.getNote(2, 4));
        assertFalse(editor.undo());
    }

    @Test
    public void movesOntoOtherNotesOrTheSameSpotAreRefusedAndMelodicNotesStayAboveDrums() {
        // Note a covers columns 2 to 4, and the other note covers columns 7 and 8.
        Position a = at(2, 4);
        editor.setNote(a, new Note(PIANO, 3));
        editor.setNote(at(7, 4), new Note(PIANO, 2));
        // Inside the other note, over its start, and back on its own spot.
        for (Position to : new Position[] {at(8, 4), at(5, 4), a}) {
            editor.startMove(a);
            editor.finishMove(to);
            assertEquals(3, duration(a));
            assertNull(editor.getMovingNote());
        }
        // No refused move left a copy of the note at its target.
        assertNull(editor.getNote(5, 4));
        assertNull(editor.getNote(8, 4));

        editor.startMove(a);
        // Row 14 is a drum row, so the melodic note lands on row 12, above the drum rows, and
        // keeps its duration of 3.
        editor.finishMove(at(3, 14));
        assertEquals(3, duration(at(3, 12)));
        assertNull(editor.getNote(2, 4));
        // Refused moves left no undo step.
        assertTrue(editor.undo());
        assertEquals(3, duration(a));
        assertNull(editor.getNote(3, 12));
        assertTrue(editor.undo());
        assertNull(editor.getNote(7, 4));
    }

    @Test
    public void drumsStackFromBottomFallIntoGapsAndUndoRestoresFallingDrums() {
        // dropDrum returns null when it accepts a drum; each drum falls from row 0 and is landed
        // before the next one is dropped.
        assertNull(editor.dropDrum(at(2, 0), BASS));
        land();
        assertNull(editor.dropDrum(at(2, 0), SNARE));
        land();
        assertNull(editor.dropDrum(at(2, 0), HAT));
        // After one animation step the hi-hat is still falling, yet it already counts: the
        // projection is -1 and a fourth drum is refused with a non-null result.
        editor.updateDroppingDrums();
        assertNull(editor.getNote(2, 13));
        assertEquals(-1, editor.getDrumProjection(2));
        assertNotNull(editor.dropDrum(at(2, 0), BASS));

        // Removed while the hi-hat still falls: the drums above close the gap.
        editor.removeNote(at(2, 15), true);
        // The projection names the row a new drum would reach once the two remaining drums settle
        // on 15 and 14.
        assertEquals(13, editor.getDrumProjection(2));
        land();
        assertDrums(SNARE, HAT, null);

        // The first undo brings back the removed bass under the others, and the second removes the
        // hi-hat drop.
        assertTrue(editor.undo());
        land();
        assertDrums(BASS, SNARE, HAT);
        assertTrue(editor.undo());
        land();
        assertDrums(BASS, SNARE, null);

        // A moved drum drops into the lowest free row of its new column.
        editor.startMove(at(2, 14));
        // The target row 3 does not hold; column 5 is empty, so the snare falls to row 15.
        editor.finishMove(at(5, 3));
        land();
        assertEquals(SNARE, editor.getNote(5, 15).getInstrument());
        assertNull(editor.getNote(2, 14));
    }

    @Test
    public void deletingLastMeasureShortensNotesReachingIntoItAndUndoBringsAllBack() {
        editor.setNote(at(12, 4), new Note(PIANO, 8));
        editor.setNote(at(20, 5), new Note(PIANO));

        // deleteMeasure returns the removed template. The note at column 12 with duration 8
        // reached column 19; it is cut to 4 so it ends at column 15 with the remaining measure,
        // and the note at column 20 is removed.
        assertEquals(FOREST, editor.deleteMeasure());
        assertEquals(1, editor.getMeasures().size());
        assertEquals(4, duration(at(12, 4)));
        assertNull(editor.getNote(20, 5));

        // One undo restores the measure, the full duration of 8 and the removed note.
        assertTrue(editor.undo());
        assertEquals(2, editor.getMeasures().size());
        assertEquals(8, duration(at(12, 4)));
        assertNotNull(editor.getNote(20, 5));
    }

    private static Position at(int x, int y) {
        return new Position(x, y);
    }

    private int duration(Position p) {
        return editor.getNote(p.getX(), p.getY()).getDuration();
    }

    /** The drum animation steps the render loop runs, until every dropping drum has landed. */
    private void land() {
        // At most 100 steps, so a drum that never lands fails the assertion instead of looping
        // forever.
        for (int i = 0; i < 100 && !editor.getDroppingDrums().isEmpty(); i++) {
            editor.updateDroppingDrums();
        }
        assertTrue(editor.getDroppingDrums().isEmpty());
    }

    /** The drums in column 2, bottom row first. */
    private void assertDrums(InstrumentDescription... rows) {
        for (int i = 0; i < rows.length; i++) {
            // Index 0 is row 15; ids are compared so that an expected null matches an empty cell.
            Note note = editor.getNote(2, 15 - i);
            assertEquals(rows[i] == null ? null : rows[i].getId(), note == null ? null : note.getInstrument().getId());
        }
    }
}
