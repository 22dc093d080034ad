/*
 * Wraps a Song for editing and routes every content change through a StateContentManager, which
 * records undo snapshots, then turns finished edits into key/value event maps passed to an
 * optional ISongEditEventCallback. Structure events (add, move, duration, delete) are dropped
 * while the content manager is not saving state, that is between beginTransaction and
 * finishTransaction and during a move, while measure and undo events are always passed on.
 * Metronome settings are read only when a measure is added or addMetronomeNotes is called, placing
 * notes on row getMaxY().
 */
package com.talvato.sas.generic.model.song;

import android.util.Pair;

import com.talvato.sas.generic.model.Event;
import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.MeasuresAlteredAction;
import com.talvato.sas.generic.model.MeasuresAlteredAux;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.SongStructureAlteredAction;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongEditor extends Song {
	private boolean isMetronomeEnabled;
	private int mMetronomeCount;
	private InstrumentDescription mMetronomeInstrument;
	/**
	 * Field initializers run after super(song) returns and before the constructor body, so the
	 * body can already use this manager.
	 */
	private StateContentManager mContentManager = new StateContentManager(this);
	private ISongEditEventCallback mEditEventCallback;

	/**
	 * Wraps an existing song so it can be edited.
	 */
	public SongEditor(Song song) {
		super(song);
		mContentManager.importNotesFrom(song);
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setSwing(Boolean swing) {
		this.isSwing = swing;
	}

	public boolean isMetronomeEnabled() {
		return isMetronomeEnabled;
	}

	/**
	 * Uses the default metronome instrument.
	 */
	public void enableMetronome(int metronomeCount) {
		enableMetronome(metronomeCount, Instrument.METRONOME.getDescription());
	}

	public void enableMetronome(int metronomeCount,
			InstrumentDescription metronomeInstrument) {
		// Measures already in the song get no metronome notes here; only later addMeasure calls,
		// or a direct addMetronomeNotes, place them.
		isMetronomeEnabled = true;
		mMetronomeCount = metronomeCount;
		mMetronomeInstrument = metronomeInstrument;
	}

	public void setEditEventCallback(ISongEditEventCallback callback) {
		this.mEditEventCallback = callback;
	}

	/**
	 * Checks only for a note starting exactly at this cell; getIntersectingNote also finds a note
	 * starting further left whose duration covers the cell.
	 */
	public boolean isNoteExistAt(Position position) {
		return getNote(position.getX(), position.getY()) != null;
	}

	public Pair<Note, Position> getIntersectingNotePosition(Position pos) {
		return SongEditorUtil.getIntersectingNotePosition(this, pos);
	}

	public Note getIntersectingNote(Position pos) {
		Pair<Note, Position> p = getIntersectingNotePosition(pos);
		return p != null ? p.first : null;
	}

	/**
	 * Saves one snapshot and then suspends saving, so everything up to finishTransaction undoes as
	 * a single step and reports no structure events; the two calls must be paired or saving stays
	 * off.
	 */
	public void beginTransaction() {
		mContentManager.onBatchActionStart();
	}

	public void finishTransaction() {
		mContentManager.onBatchActionFinish();
	}

	/**
	 * Saves an undo snapshot (unless the cell is in the drum area) and reports the add; the
	 * three-argument overload does neither the report nor, with false, the snapshot.
	 */
	public void setNote(Position position, Note note) {
		setNote(position, note, true);
		reportNoteAdded(position, note);
	}

	public void reportNoteAdded(Position position, Note note) {
		InstrumentDescription instrument = note.getInstrument();
		reportStructureAltered(SongStructureAlteredAction.ADD.name,
				instrument.getNameResourceId(), position,
				instrument.isDrum() ? "Drum"
						: "Pitched");
	}

	public String dropDrum(Position position, InstrumentDescription drumInstrument) {
		// Returns null on success, or a message for the user when the drop is refused. A drop is
		// reported as a note added where the drum will land.
		Position landing = new Position(position.getX(), getDrumProjection(position.getX()));
		// The landing row is read before the drop runs, so the report names the cell as it was
		// when the drum was released.
		if (!mContentManager.dropDrum(position, drumInstrument)) {
			return "There's only room for 3 drum notes per beat!";
		}
		reportNoteAdded(landing, new Note(drumInstrument));
		return null;
	}

	public int getDrumProjection(int x) {
		return mContentManager.getDrumDropY(x);
	}

	/**
	 * With needBackup false no undo snapshot is taken; the importer in SongTranslator uses this so
	 * loaded notes are not undoable.
	 */
	public void setNote(Position position, Note note, boolean needBackup) {
		mContentManager.setNote(position, note, needBackup);
	}

	/**
	 * A report is made only when a note was actually removed; byEraser adds the "Eraser" auxiliary
	 * value.
	 */
	public void removeNote(Position position, boolean byEraser) {
		Note note = mContentManager.removeNote(position);
		if (note != null) {
			reportNoteDeleted(note.getInstrument().getNameResourceId(),
					position, byEraser ? "Eraser" : null);
		}
	}

	public List<DrumDrop> getDroppingDrums() {
		return mContentManager.getDroppingDrums();
	}

	public void updateDroppingDrums() {
		mContentManager.updateDroppingDrums();
	}

	public void startMove(Position position) {
		mContentManager.startMove(position);
	}

	/**
	 * Finishes the move at the position the content manager gives for the moving note; with no
	 * move under way nothing happens.
	 */
	public void cancelMove() {
		Pair<Note, Position> pair = getMovingNote();
		if (pair != null) {
			finishMove(pair.second);
		}
	}

	public Pair<Note, Position> getMovingNote() {
		return mContentManager.getMovingNote();
	}

	public void finishMove(Position to) {
		// Read before finishMove so the report can name the moved note's instrument.
		Pair<Note, Position> pair = mContentManager.getMovingNote();
		// StateContentManager.finishMove turns saving back on before returning, so the MOVE_TO
		// report is not suppressed; on failure the snapshot taken by startMove is restored
		// directly, without an UNDO_USED event.
		if (mContentManager.finishMove(to)) {
			reportStructureAltered(SongStructureAlteredAction.MOVE_TO.name, pair.first.getInstrument()
					.getNameResourceId(), to, null);
		} else {
			mContentManager.undo();
		}
	}

	/**
	 * A delta of zero changes nothing.
	 */
	public void changeDuration(Position position, int delta) {
		if (delta > 0) {
			increaseDuration(position, delta);
		} else if (delta < 0) {
			reduceDuration(position, delta);
		}
	}

	public void increaseDuration(Position position, int delta) {
		mContentManager.increaseDuration(position, delta);
	}

	public void reduceDuration(Position position, int delta) {
		// delta is negative: the number of columns to remove.
		mContentManager.reduceDuration(position, -delta);
	}

	public void reportNoteDurationChanged(int instrument, Position position,
			int newDuration) {
		reportStructureAltered(SongStructureAlteredAction.DURATION.name, instrument, position,
				String.valueOf(newDuration));
	}

	public void reportNoteDeleted(int instrument, Position position,
			String eraser) {
		reportStructureAltered(SongStructureAlteredAction.DELETE.name,
				instrument, position, eraser);
	}

	public void setTempo(int tempo) {
		mTempo = tempo;
	}

	/**
	 * A null sender adds the measure without a MEASURES_ALTERED event.
	 */
	public void addMeasure(TemplateDescription template, String sender) {
		mContentManager.addMeasure(template);

		if (isMetronomeEnabled) {
			// Metronome notes start at the new measure's first column: with a measure length of 16
			// and three measures, getLength() is 48 and notes start at 32.
			addMetronomeNotes(getLength() - getMeasureLength());
		}

		if (sender != null) {
			reportMeasuresAltered(template.getName(),
					MeasuresAlteredAction.ADD.name, sender);
		}
	}

	/**
	 * stepLength is integer division and mMetronomeCount must be positive: a length of 16 with
	 * count 4 gives step 4, so from 32 the notes land at 32, 36, 40 and 44.
	 */
	public void addMetronomeNotes(int startIndex) {
		int stepLength = getMeasureLength() / mMetronomeCount;
		for (int i = startIndex; i < getLength(); i += stepLength) {
			mContentManager.setNote(new Position(i, getMaxY()), new Note(
					mMetronomeInstrument), true);
		}
	}

	public void duplicateMeasure(int measureNumber) {
		TemplateDescription template = mContentManager
				.duplicateMeasure(measureNumber);
		reportMeasuresAltered(template.getName(),
				MeasuresAlteredAction.ADD.name,
				MeasuresAlteredAux.ADVANCED_DUPLICATE.name);
	}

	public TemplateDescription deleteMeasure() {
		TemplateDescription template = mContentManager.deleteMeasure();
		// A null template means nothing was deleted, and nothing is reported.
		if (template != null) {
			reportMeasuresAltered(template.getName(),
					MeasuresAlteredAction.DELETE.name, null);
		}
		return template;
	}

	public boolean undo() {
		boolean ret = mContentManager.undo();
		// UNDO_USED is sent only when a snapshot was actually restored.
		if (ret) {
			reportEditEvent(Event.UNDO_USED, null);
		}
		return ret;
	}

	@Override
	public String toString() {
		return "\"" + getTitle() + "\"";
	}

	/**
	 * Called by State.applyTo when a snapshot is restored.
	 */
	protected void resetDroppingDrums(List<DrumDrop> list) {
		mContentManager.resetDroppingDrums(list);
	}

	// ===================================================

	private void reportStructureAltered(String action, int instrument,
			Position location, String aux) {
		// Suppressed while a batch is open, so a transaction's individual edits are not reported
		// one by one.
		if (!mContentManager.isSavingState()) {
			return;
		}

		Map<String, String> event = new HashMap<String, String>();
		event.put("Action", action);
		event.put("Instrument", String.valueOf(instrument));
		// A position of x 12, y 3 is written as "(12, 3)".
		event.put("Location", formatPosition(location));
		if (aux != null) {
			event.put("Auxilary", aux);
		}
		reportEditEvent(Event.SONG_STRUCTURE_ALTERED, event);
	}

	private void reportMeasuresAltered(String template, String action, String aux) {
		Map<String, String> event = new HashMap<String, String>();
		event.put("Template", template);
		event.put("Action", action);
		if (aux != null) {
			event.put("Auxilary", aux);
		}
		reportEditEvent(Event.MEASURES_ALTERED, event);
	}

	private void reportEditEvent(Event event, Map<String, String> params) {
		// Without a callback every event is discarded.
		if (mEditEventCallback != null) {
			mEditEventCallback.onEdit(event, params);
		}
	}

	private String formatPosition(Position position) {
		return String.format("(%d, %d)", position.getX(), position.getY());
	}
}
