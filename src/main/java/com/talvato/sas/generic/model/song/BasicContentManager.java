/*
 * Applies edits to a SongEditor's sparse column-by-row note grid: placing, removing, moving and
 * resizing notes, adding, duplicating and deleting measures, and animating drums that fall into
 * the bottom drum rows. Falling drums wait in mDroppingDrums until updateDroppingDrums sees them
 * land and writes them into the grid. A move takes two calls: startMove lifts a note out and
 * records its origin, then finishMove places it or puts it back. Most public methods synchronize
 * on this manager so the grid, the drops and the move state change together.
 */
package com.talvato.sas.generic.model.song;

import android.util.Pair;
import android.util.SparseArray;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class BasicContentManager {

	private SongEditor mEditor;
	private Pair<Note, Position> mMovingNote;
	/**
	 * Drums in flight; each entry's end position is the cell it will occupy on landing, which
	 * getDrumDropY treats as taken.
	 */
	private List<DrumDrop> mDroppingDrums;

	public BasicContentManager(SongEditor editor) {
		mEditor = editor;
		mDroppingDrums = Collections.synchronizedList(new ArrayList<DrumDrop>());
	}
	
	/**
	 * Copies each note object of the source song into this grid, scanning rows 0 to maxY
	 * inclusive, and loads each note's sample.
	 */
	public void importNotesFrom(Song song) {
		for (int x = 0; x < song.getLength(); x++) {
			for (int y = 0; y <= song.getMaxY(); y++) {
				Note note = song.getNote(x, y);
				if (note!= null) {
					setNoteInternally(new Position(x, y), note, true);
				}
			}
		}
	}
	
	
	public synchronized void setNote(Position position, Note note, boolean delay) {
		setNoteInternally(position, note, delay);
	}
	
	public synchronized boolean dropDrum(Position position, InstrumentDescription instrument) {
		return dropDrumInternally(position, instrument);
	}
	
	public synchronized List<DrumDrop> getDroppingDrums() {
		return new ArrayList<DrumDrop>(mDroppingDrums);
	}

	/**
	 * Call once per animation step; a landed drop becomes a new one-length note at its end cell
	 * and is removed through the iterator while the list is being traversed.
	 */
	public synchronized void updateDroppingDrums() {
		Iterator<DrumDrop> iterator = mDroppingDrums.iterator();
		while (iterator.hasNext()) {
			DrumDrop drum = iterator.next();
			drum.update();
			if (drum.hasLanded()) {
				setNote(drum.getEndPosition(), new Note(drum.getInstrument()), true);
				iterator.remove();
			}
		}
	}

	public synchronized void resetDroppingDrums(List<DrumDrop> drumDrops) {
		mDroppingDrums = drumDrops;
	} 
	
	public synchronized Note removeNote(Position position) {
		return removeNoteInternally(position);
	}
	
	/**
	 * Removal comes first, so in the drum area the notes above become drops; the origin is kept so
	 * a rejected move can restore it.
	 */
	public synchronized Note startMove(Position position) {
		Note note = removeNoteInternally(position);
		mMovingNote = Pair.create(note, position);
		return note;
	}
	
	public Pair<Note, Position> getMovingNote() {
		return mMovingNote;
	}
	
	public synchronized boolean finishMove(Position position) {
		if (!isMovingNote()) {
			return false;
		}
		return finishMoveInternally(position);
	}

	/**
	 * Returns the same note after lengthening it, or null when the cell is empty or MAX_DURATION
	 * would be passed.
	 */
	public Note increaseDuration(Position position, int number) {
		Note note = getNote(position);
		if (note != null) {
			return note.increaseDuration(number) ? note : null;
		}
		return null;
	}

	public Note reduceDuration(Position position, int number) {
		Note note = getNote(position);
		if (note != null) {
			return note.reduceDuration(number) ? note : null;
		}
		return null;
	}
	
	public synchronized void addMeasure(TemplateDescription newTemplate) {
		mEditor.getMeasures().add(newTemplate);
	}
	
	/**
	 * Appends the same template object again, not a copy, and has SongEditorUtil add notes from
	 * that measure into the new last one.
	 */
	public synchronized TemplateDescription duplicateMeasure(int templateIndex) {
		return duplicateMeasureInternally(templateIndex);
	}
	
	public synchronized TemplateDescription deleteMeasure() {
		return deleteMeasureInternally();
	}

	/**
	 * Checks only the maxDrumRowCount rows from maxY upward and returns the first that is empty
	 * and not the target of a falling drum, or -1 when all are taken; with maxY = 20 and four drum
	 * rows it tries 20, 19, 18, 17.
	 */
	public synchronized int getDrumDropY(int x) {
		for (int y = mEditor.getMaxY(); 
				y > mEditor.getMaxY() - mEditor.getMaxDrumRowCount(); y--) {
			if (mEditor.getNote(x, y) == null) {
				boolean notDroppingAtY = true;
				for (DrumDrop drum : mDroppingDrums) {
					if (drum.getEndPosition().getX() == x && drum.getEndPosition().getY() == y) {
						notDroppingAtY = false;
						break;
					}
				}
				if (notDroppingAtY) {
					return y;
				}
			}
		}
		return -1;
	}

	protected SongEditor getSongEditor() {
		return mEditor;
	}
	
	protected boolean isMovingNote() {
		return mMovingNote != null;
	}

	protected Note getNote(Position position) {
		return mEditor.getNote(position.getX(), position.getY());
	}

	/**
	 * Columns are created on demand. The sample is loaded for the measure holding x, so with
	 * 16-column measures x=70 loads into measure 4.
	 */
	private void setNoteInternally(Position position, Note note, boolean delay) {
		int x = position.getX(), y = position.getY();
		SparseArray<SparseArray<Note>> columns = mEditor.getNotes();
		SparseArray<Note> noteColumn = columns.get(x);
		if (noteColumn == null) {
			noteColumn = new SparseArray<Note>();
			columns.put(x, noteColumn);
		}
		noteColumn.put(y, note);
		if (delay) {
			TemplateDescription measure = mEditor.getMeasureAt(x);
			mEditor.loadNote(measure, note.getInstrument(), position);
		}
	}
	
	private Note removeNoteInternally(Position position) {
		Note note = removeNoteAt(position);
		if (note == null) {
			return null;
		}
		if (mEditor.isDrumArea(position)) {
			shiftDrums(position.getX(), position.getY());
		}
		return note;
	}
	
	private synchronized Note removeNoteAt(Position position) {
		int x = position.getX();
		SparseArray<Note> column = mEditor.getNotes().get(x);
		if (column == null) {
			return null;
		}
		int y = position.getY();
		Note note = column.get(y);
		column.remove(y);
		return note;
	}
	
	private boolean dropDrumInternally(Position position, InstrumentDescription instrument) {
		int dropY = getDrumDropY(position.getX());
		if (dropY < 0) {
			return false;
		}
		mDroppingDrums.add(
				new DrumDrop(position, new Position(position.getX(), dropY), instrument));
		return true;
	}

	private void shiftDrums(int x, int yStart) {
		// In-flight drops for this column are shifted before the new drops below are added, so
		// those new drops are not shifted twice.
		for (DrumDrop drum : mDroppingDrums) {
			if (drum.getEndPosition().getX() == x) {
				drum.shiftEndY();
			}
		}
		// Each note above yStart within the drum rows becomes a drop one row toward maxY and
		// leaves the grid.
		for (int y = yStart - 1; 
				y > mEditor.getMaxY() - mEditor.getMaxDrumRowCount(); 
				y--) {
			Note note = mEditor.getNote(x, y);
			if (note != null) {
				Position position = new Position(x, y);
				mDroppingDrums.add(new DrumDrop(
						position, new Position(x, y + 1), note.getInstrument()));
				removeNoteAt(position);
			}
		}
	}

	private boolean finishMoveInternally(Position position) {
		// A drum goes through the drop path, and the move ends even when no row was free.
		if (mMovingNote.first.getInstrument().isDrum()) {
			boolean results = dropDrumInternally(
					position, mMovingNote.first.getInstrument());
			mMovingNote = null;
			return results;
		}
				
		// Other notes may not enter the drum area, so a target there is clamped to the row just
		// above it.
		if (position.getY() >= mEditor.getDrumAreaStartY()) {
			position = new Position(position.getX(), mEditor.getDrumAreaStartY() - 1);
		}
		// Each rejection puts the note back at its origin and returns false: SongEditorUtil
		// reports an intersecting note, any note starts in the columns the note would span, or the
		// position is unchanged. A duration-3 note dropped at x = 5 checks x = 5 to 7.
		if (SongEditorUtil.getIntersectingNotePosition(mEditor, position) != null) {
			onDropNoteFinish(mMovingNote.first, mMovingNote.second);
			return false;
		}
		Pair<Note, Position> nextNote = getFirstNoteInRange(mEditor, position.getY(),
				position.getX(), position.getX() + mMovingNote.first.getDuration() - 1);
		if (nextNote != null) {
			onDropNoteFinish(mMovingNote.first, mMovingNote.second);
			return false;
		}
		
		if (mMovingNote.second.equals(position)) {
			onDropNoteFinish(mMovingNote.first, mMovingNote.second);
			return false;
		}
		
		onDropNoteFinish(mMovingNote.first, position);
		return true;
	}
	
	private void onDropNoteFinish(Note note, Position position) {
		setNote(position, note, true);
		mMovingNote = null;
	}
	
	/**
	 * Returns null when there are no measures; otherwise clears the last measure's columns before
	 * removing its template.
	 */
	private TemplateDescription deleteMeasureInternally() {
		List<TemplateDescription> templates = mEditor.getMeasures();
		if (templates.isEmpty()) {
			return null;
		}

		int fullMeasureLength = mEditor.getMeasureLength();
		int startX = mEditor.getLength() - fullMeasureLength;
		SparseArray<SparseArray<Note>> columns = mEditor.getNotes();
		for (int x = startX; x < startX + fullMeasureLength; x++) {
			SparseArray<Note> column = columns.get(x);
			if (column != null) {
				column.clear();
			}
		}

		// shorten notes that extend into the removed measure.
		if (mEditor.getMeasures().size() > 1) {
			for (int y = 0; y <= mEditor.getMaxY(); y++) {
				Pair<Note, Position> info = SongEditorUtil
						.getIntersectingNotePosition(mEditor, new Position(startX, y));
				if (info != null) {
					// A note at x = 14 of length 5 with startX = 16 is reduced by 5 - 2 = 3,
					// leaving length 2.
					info.first.reduceDuration(info.first.getDuration()
							- (startX - info.second.getX()));
				}
			}
		}

		return templates.remove(templates.size() - 1);
	}
	
	private TemplateDescription duplicateMeasureInternally(int templateIndex) {
		List<TemplateDescription> templates = mEditor.getMeasures();
		TemplateDescription description = templates.get(templateIndex);
		templates.add(description);
		SongEditorUtil.addNotesFromMeasure(mEditor, templateIndex, templates.size() - 1);
		return description;
	}
	
	private Pair<Note, Position> getFirstNoteInRange(Song song, int y, int xStart, int xEnd) {
		for (int j = xStart; j <= xEnd; j++) {
			Note note = song.getNote(j, y);
			if (note != null) {
				return Pair.create(note, new Position(j, y));
			}
		}
		return null;
	}
}
