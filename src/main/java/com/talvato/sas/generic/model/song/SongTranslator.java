/*
 * Converts songs to and from a flat string form for storage. Export builds six values, with each
 * note written as a cipher followed by a comma; import decodes templates and authors into a new
 * Song, wraps it in a SongEditor and adds each note without undo snapshots. Subclasses supply the
 * mappings between templates or instruments and their stored names and codes.
 */
package com.talvato.sas.generic.model.song;

import android.util.SparseArray;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class SongTranslator {

	/**
	 * Encode a list of strings to a comma-separated String.
	 */
	public static String encode(List<String> list) {
		// A null list encodes as "" and each element is followed by a comma, so ["a", "b"] becomes
		// "a,b,".
		if (list == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (String s : list) {
			sb.append(s);
			sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Decode a comma-separated String to a List.
	 */
	public static List<String> decode(String str) {
		List<String> list;
		if (str == null) {
			list = new ArrayList<String>();
		} else {
			// String.split drops trailing empty strings, so "a,b," decodes back to ["a", "b"]; an
			// empty string decodes to one empty element, not an empty list.
			list = new ArrayList<String>(Arrays.asList(str.split(",")));
		}
		return list;
	}

	/**
	 * export a song.
	 * 
	 * @return Object[6] [notes, templates, authors, swing, tempo, title]
	 */
	public Object[] translate(Song song) {
		Object[] vals = new Object[6];
		StringBuffer sb = new StringBuffer();
		SparseArray<SparseArray<Note>> notes = song.getNotes();
		for (int i = 0; i < song.getLength(); i++) {

			if (notes.get(i) != null) {

				SparseArray<Note> columnNotes = notes.get(i);
				// Only rows 0 to 15 of each column are exported, and only columns below
				// getLength().
				for (int index = 0; index < 16; index++) {
					if (columnNotes.get(index) != null) {

						sb.append(generateNoteCipher(i, index,
								columnNotes.get(index)));
						sb.append(",");
					}
				}
			}
		}
		vals[0] = sb.toString();
		vals[1] = encode(fromTemplates(song.getMeasures()));
		vals[2] = encode(song.getAuthors());

		// Swing is stored as 1 or 0.
		if (song.getSwing()) {
			vals[3] = 1;
		} else {
			vals[3] = 0;
		}

		vals[4] = song.getTempo();
		vals[5] = song.getTitle();

		return vals;
	}
	
	protected abstract List<String> fromTemplates(List<TemplateDescription> templates);
	
	protected abstract List<TemplateDescription> fromTemplateNames(List<String> templateNames);
	
	protected abstract InstrumentDescription instrumentFromCode(String code);

	/**
	 * Import a song.
	 */
	public SongEditor translate(String notes, String templs, String authors,
			String title, boolean swing, int tempo, long timeLastEdited)  {
		// The song is built from templates and authors first; notes are added afterwards, without
		// backup, so the import leaves nothing to undo.
		Song prototype = buildEmptySong(templs, authors);
		SongEditor song = new SongEditor(prototype);
		initSongEditor(song, notes, title, swing, tempo, timeLastEdited);
		return song;
	}

	private Song buildEmptySong(String templs, String authors) {
		List<String> templateList = decode(templs);
		List<TemplateDescription> templates = fromTemplateNames(templateList);
		List<String> authorList = decode(authors);
		return new Song(templates, authorList);
	}

	private void initSongEditor(SongEditor song, String notes, String title,
			boolean swing, int tempo, long timeLastEdited)  {
		song.setTitle(title);
		song.setTimeLastEdited(timeLastEdited);
		song.setSwing(swing);
		song.setTempo(tempo);
		// With null notes the song keeps no notes and its parse errors are left unset.
		if (notes == null)
			return;
		String[] noteCiphers = notes.split(",");
		parseNotes(noteCiphers, song);
	}

	private void parseNotes(String[] noteCiphers, SongEditor song)  {
		Collection<Throwable> errors = new ArrayList<Throwable>();
		// Every Throwable is caught and collected, so one bad cipher does not stop the rest, and
		// the errors end up on the song.
		for (int i = 0; i < noteCiphers.length; i++) {
			try  {
				parseNote(noteCiphers[i], song);
			} catch (Throwable e) {
				errors.add(e);
			}

		}
		song.setParseErrors(errors);

	}

	private void parseNote(String noteDes, SongEditor song) 
			 {
		// The instrument code is the first character; an unknown code skips the note silently,
		// without an error.
		InstrumentDescription instrument = instrumentFromCode(noteDes.substring(0, 1));
		if (instrument == null) {
			return;
		}

		// Reading cipher code + "13217": y is 13 - 10 = 3, duration is 2, and the rest, 17, is x.
		int yPosition = Integer.parseInt(noteDes.substring(1, 3)) - 10;
		int duration = Integer.parseInt(noteDes.substring(3, 4));
		// A stored duration of 0 is read as 1.
		if (duration == 0) {
			duration = 1;
		}
		int xPosition = Integer.parseInt(noteDes.substring(4));
		song.setNote(new Position(xPosition, yPosition), new Note(instrument, duration),
				false);
	}

	// format: instrument code, y + 10 (two digits), duration (one digit), x
	private static String generateNoteCipher(int x, int y, Note note) {
		StringBuffer sb = new StringBuffer();
		sb.append(note.getInstrument().getCode());
		// Two digits, because y is below 16.
		sb.append(y + 10);

		// reset, all drum notes have 0 duration
		if (22 < y + 10) {
			sb.append(0);
		} else {
			sb.append(note.getDuration());
		}
		sb.append(x);
		return sb.toString();
	}

}
