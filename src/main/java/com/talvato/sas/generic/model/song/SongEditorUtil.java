/*
 * Static helpers over a song's note grid, a sparse map from column x to a sparse map from row y to
 * Note. Clearing and copying work on whole measures of getMeasureLength() columns, and the
 * intersection lookup scans left along a row for a note whose duration reaches the asked position.
 */
package com.talvato.sas.generic.model.song;

import android.util.Pair;
import android.util.SparseArray;

import com.talvato.sas.generic.model.Position;

public class SongEditorUtil {
	private SongEditorUtil(){}
	
	/**
	 * Measure 2 with a length of 16 covers columns 32 to 47; columns are emptied in place and
	 * columns with no entry stay absent.
	 */
	public static void clearNotesInMeasure(SongEditor song, int measure) {
		int measureLength = song.getMeasureLength();
		int start = measure * measureLength;
		SparseArray<SparseArray<Note>> notes = song.getNotes();
		for (int i = start; i < start + measureLength; i++) {
			SparseArray<Note> notesAtX = notes.get(i);
			if (notesAtX != null) {
				notesAtX.clear();
			}
		}
	}

	// replaces each column of destMeasure whose source column in sourceMeasure
	// has notes with a copy of that column
	public static void addNotesFromMeasure(SongEditor song, int sourceMeasure,
			int destMeasure) {
		int measureLength = song.getMeasureLength();
		int from = sourceMeasure * measureLength;
		int to = destMeasure * measureLength;
		SparseArray<SparseArray<Note>> notes = song.getNotes();
		// A destination column whose source column has no entry keeps its existing notes.
		for (int i = 0; i < measureLength; i++) {
			SparseArray<Note> notesAtX = notes.get(from + i);
			if (notesAtX != null) {
				SparseArray<Note> notesInMeasure = new SparseArray<Note>();
				for (int j = 0; j < notesAtX.size(); j++) {
					notesInMeasure.append(notesAtX.keyAt(j), Note.fromNote(notesAtX.valueAt(j)));
				}
				notes.put(to + i, notesInMeasure);
			}
		}
	}
	
	/**
	 * Scans up to MAX_DURATION columns leftward, nearest first, and stops at column 0; a note at x
	 * 5 with duration 3 covers columns 5 to 7, so a query at x 7 finds it when i is 2 because 3 >
	 * 2.
	 */
	public static Pair<Note, Position> getIntersectingNotePosition(Song song, Position pos) {
		int x = pos.getX();
		int y = pos.getY();
		for (int i = 0; i < Note.MAX_DURATION; i++) {
			int left = x - i;
			if (left < 0) {
				return null;
			}
			Note curNote = song.getNote(left, y);
			if (curNote != null && curNote.getDuration() > i) {
				return Pair.create(curNote, new Position(left, y));
			}
		}
		return null;
	}
}
