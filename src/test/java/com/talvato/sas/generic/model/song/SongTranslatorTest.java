/*
 * Robolectric tests of SongTranslator in both directions: an editor is turned into a stored record
 * and read back, and malformed cipher text is read without stopping.
 */
package com.talvato.sas.generic.model.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.kids.model.SongTranslator;
import com.talvato.sas.kids.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SongTranslatorTest {

    private final SongTranslator translator = new SongTranslator();

    private static void assertNote(SongEditor song, int x, int y, Instrument instrument, int duration) {
        Note note = song.getNote(x, y);
        assertEquals(instrument.getDescription(), note.getInstrument());
        assertEquals(duration, note.getDuration());
    }

    private static InstrumentDescription of(Instrument instrument) {
        return instrument.getDescription();
    }

    @Test
    public void cipherWritesEachNoteAndReadsItBack() {
        // A null cipher starts an empty song over the Desert and Forest measures.
        SongEditor song = translator.translate(null, "Desert,Forest,", "ann,", "Tune", true, 77, 5);
        song.setNote(new Position(20, 0), new Note(of(Instrument.PIANO), 8), false);
        song.setNote(new Position(3, 12), new Note(of(Instrument.FLUTE), 2), false);
        song.setNote(new Position(5, 13), new Note(of(Instrument.BASS_DRUM)), false);

        Object[] record = translator.translate(song);
        // The record holds cipher, templates, authors, swing as 1, tempo and title. The cipher has
        // one comma-ended entry per note, in an order that differs from the order the notes were
        // placed.
        assertArrayEquals(new Object[] {"f2223,b2305,p10820,", "Desert,Forest,", "ann,", 1, 77, "Tune"}, record);

        SongEditor read = translator.translate((String) record[0], (String) record[1], (String) record[2],
                "Tune", true, 77, 5);
        assertNote(read, 20, 0, Instrument.PIANO, 8);
        assertNote(read, 3, 12, Instrument.FLUTE, 2);
        // The drum was set with no duration and reads back with duration 1.
        assertNote(read, 5, 13, Instrument.BASS_DRUM, 1);
        assertEquals(Arrays.asList(Template.DESERT.getDescription(), Template.FOREST.getDescription()), read.getMeasures());
        // The trailing comma of the author list adds no empty author.
        assertEquals(Arrays.asList("ann"), read.getAuthors());
        assertEquals(77, read.getTempo());
        assertEquals("Tune", read.getTitle());
        assertEquals(true, read.getSwing());
    }

    @Test
    public void readingSkipsUnknownCodesAndKeepsGoingPastBadEntries() {
        SongEditor song = translator.translate("q1015,p10x4,,p1012,p1203,", "Desert,", null, "Tune", false, 120, 0);
        // The unknown code adds no note, and neither the malformed entry nor the empty one stops
        // the entries after them from being read.
        assertNull(song.getNote(5, 0));
        assertNote(song, 2, 0, Instrument.PIANO, 1);
        assertNote(song, 3, 2, Instrument.PIANO, 1);
        // Two of the entries are reported as parse errors.
        assertEquals(2, song.getParseError().size());
    }
}
