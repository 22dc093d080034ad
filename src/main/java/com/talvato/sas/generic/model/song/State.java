/*
 * Snapshot of a SongEditor's measures, notes and dropping drums, used as an undo point. saveFrom
 * builds a new template list and new note and drop objects from the song, and applyTo writes them
 * back into the collections the song already holds, again building new objects so the snapshot
 * itself is not handed to the song.
 */
package com.talvato.sas.generic.model.song;

import android.util.SparseArray;

import com.talvato.sas.generic.model.TemplateDescription;

import java.util.ArrayList;
import java.util.List;

class State {
	public static State saveFrom(SongEditor song) {
		List<TemplateDescription> templates = new ArrayList<TemplateDescription>();
		// The list is new, but it holds the same TemplateDescription objects as the song.
		templates.addAll(song.getMeasures());
		SparseArray<SparseArray<Note>> notes = new SparseArray<SparseArray<Note>>();
		copyNotes(notes, song.getNotes());
		List<DrumDrop> droppingDrums = new ArrayList<DrumDrop>();
		for (DrumDrop drop : song.getDroppingDrums()) {
			droppingDrums.add(DrumDrop.from(drop));
		}
		return new State(templates, notes, droppingDrums);
	}

	/**
	 * Clears and refills the collections getMeasures() and getNotes() return, instead of replacing
	 * them, so other holders of those collections see the restored content.
	 */
	public void applyTo(SongEditor song) {
		List<TemplateDescription> templateList = song.getMeasures();
		templateList.clear();
		templateList.addAll(mTemplates);
		SparseArray<SparseArray<Note>> notes = song.getNotes();
		notes.clear();
		copyNotes(notes, mNotes);
		List<DrumDrop> droppingDrums = new ArrayList<DrumDrop>();
		for (DrumDrop drop : mDroppingDrums) {
			droppingDrums.add(DrumDrop.from(drop));
		}
		song.resetDroppingDrums(droppingDrums);
	}

	/**
	 * Keeps each column and row key; put replaces existing keys but leaves others, which is why
	 * applyTo clears the target first.
	 */
	private static void copyNotes(SparseArray<SparseArray<Note>> to,
			SparseArray<SparseArray<Note>> from) {
		for (int i = 0; i < from.size(); i++) {
			SparseArray<Note> column = new SparseArray<Note>();
			SparseArray<Note> fromColumn = from.valueAt(i);
			for (int j = 0; j < fromColumn.size(); j++) {
				column.put(fromColumn.keyAt(j), Note.fromNote(fromColumn
						.valueAt(j)));
			}
			to.put(from.keyAt(i), column);
		}
	}

	private List<TemplateDescription> mTemplates;
	private SparseArray<SparseArray<Note>> mNotes;
	private List<DrumDrop> mDroppingDrums;

	private State(List<TemplateDescription> templates,
			SparseArray<SparseArray<Note>> notes, List<DrumDrop> droppingDrums) {
		super();
		mTemplates = templates;
		mNotes = notes;
		mDroppingDrums = droppingDrums;
	}
}
