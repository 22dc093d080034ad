/*
 * Robolectric tests of the song table. Adding is refused for a title already stored, updates and
 * deletes act on the row whose title matches, and a lookup by number finds the song whose title is
 * that number. Each call builds a new handler on the same application, so the assertions check
 * what reached storage rather than the state of one handler.
 */
package com.talvato.sas.generic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.kids.model.SongTranslator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final SongTranslator translator = new SongTranslator();

    private DatabaseHandler db() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication(), translator);
    }

    /**
     * Every test song has the same cipher, templates and authors with swing on; only title and
     * tempo vary, so rows can be told apart by those two.
     */
    private SongEditor song(String title, int tempo) {
        return translator.translate("p1023,", "Sea,Jungle,", "ann,", title, true, tempo, 0);
    }

    @Test
    public void addStoresEverySongFieldUnderItsTitleOnce() {
        long before = System.currentTimeMillis() / 1000;
        assertTrue(db().addSong(song("Tune", 77)) >= 0);
        // A second song with the same title returns -1 and leaves the first row, with tempo 77, in
        // place.
        assertEquals(-1, db().addSong(song("Tune", 90)));

        List<SongData> songs = db().getAllSongData();
        assertEquals(1, songs.size());
        SongData data = songs.get(0);
        assertEquals("p1023,", data.cipher);
        assertEquals("Sea,Jungle,", data.templates);
        assertEquals("ann,", data.authors);
        assertEquals("Tune", data.title);
        assertTrue(data.swing);
        assertEquals(77, data.tempo);
        // The stored timestamp is in whole seconds and must fall between the two clock reads.
        assertTrue(data.timestamp >= before && data.timestamp <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void updateRewritesOnlyTheSongOfItsTitleAndDeleteRemovesIt() {
        db().addSong(song("Tune", 77));
        db().addSong(song("Other", 77));
        SongEditor song = song("Tune", 90);
        song.setSwing(false);
        song.setNote(new Position(4, 1), new Note(Instrument.FLUTE.getDescription()), false);
        assertEquals(1, db().updateSong(song));
        // Update returns the number of rows changed: 1 for a stored title, 0 for an unknown one.
        assertEquals(0, db().updateSong(song("Missing", 60)));

        List<SongData> songs = db().getAllSongData();
        assertEquals(2, songs.size());
        // The probe carries only the title, so this lookup relies on SongData equality matching
        // the stored row by title.
        SongData tune = songs.get(songs.indexOf(new SongData(null, null, null, "Tune", false, 0, 0)));
        assertEquals("p1023,f1114,", tune.cipher);
        assertEquals(90, tune.tempo);
        assertFalse(tune.swing);
        // With two rows, 1 minus one index is the other row, whose tempo must still be 77.
        assertEquals(77, songs.get(1 - songs.indexOf(tune)).tempo);

        // Deleting a title that is not stored changes nothing, so only the Tune deletion shrinks
        // the list.
        db().deleteSong("Missing");
        db().deleteSong("Tune");
        songs = db().getAllSongData();
        assertEquals(1, songs.size());
        assertEquals("Other", songs.get(0).title);
    }

    @Test
    public void getSongReadsTheSongOfItsTitleOrNothing() {
        db().addSong(song("12", 77));
        // The number 12 finds the song titled "12", and 13 matches no title, which gives null.
        SongEditor found = db().getSong(12);
        assertEquals("12", found.getTitle());
        assertEquals(77, found.getTempo());
        assertNull(db().getSong(13));
    }
}
