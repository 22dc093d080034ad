/*
 * Adds undo snapshots on top of BasicContentManager edits: before an edit that can change content,
 * it captures a State of the song and pushes a RevertStateAction onto its UndoManager. While a
 * batch is open saving is off, so the batch undoes as one snapshot. For drum drops and duration
 * changes the snapshot is taken first but pushed only if the edit succeeded, so refused edits add
 * no undo step. SongEditor reads isSavingState to decide whether to report structure events.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;

/**
 * 1. Composed by SongEditor <br/>
 * 2. Save state after each batch <br/>
 */
public class StateContentManager extends BasicContentManager {
	private UndoManager mUndoManager = new UndoManager();
	private boolean isSavingState;

	public StateContentManager(SongEditor song) {
		super(song);
		isSavingState = true;
	}

	/**
	 * Saves before turning saving off; batches do not nest, since a second start saves nothing and
	 * the first finish turns saving back on.
	 */
	public void onBatchActionStart() {
		saveState();
		isSavingState = false;
	}

	public void onBatchActionFinish() {
		isSavingState = true;
	}

	public boolean isSavingState() {
		return isSavingState;
	}

	@Override
	public void setNote(Position position, Note note, boolean needBackup) {
		// Notes in the drum area, and calls with needBackup false, add no snapshot.
		if (!getSongEditor().isDrumArea(position) && needBackup) {
			saveState();
		}
		super.setNote(position, note, needBackup);
	}

	@Override
	public boolean dropDrum(Position dropPosition,
			InstrumentDescription description) {
		boolean ret;
		State state = getState();
		// The state was captured before super changed the song, so it holds the content from
		// before the drop.
		if (ret = super.dropDrum(dropPosition, description)) {
			saveState(state);
		}
		return ret;
	}

	@Override
	public Note removeNote(Position position) {
		saveState();
		return super.removeNote(position);
	}

	@Override
	public Note startMove(Position position) {
		// The batch opened here is closed by finishMove; on a failed finish SongEditor undoes to
		// the snapshot saved here.
		onBatchActionStart();
		return super.startMove(position);

	}

	@Override
	synchronized public boolean finishMove(Position to) {
		boolean ret = super.finishMove(to);
		onBatchActionFinish();
		return ret;
	}

	@Override
	public Note increaseDuration(Position position, int delta) {
		State state = getState();
		Note note = super.increaseDuration(position, delta);
		if (note != null) {
			saveState(state);
		}
		return note;
	}

	@Override
	public Note reduceDuration(Position position, int delta) {
		State state = getState();
		Note note = super.reduceDuration(position, delta);
		if (note != null) {
			saveState(state);
		}
		return note;
	}

	@Override
	public void addMeasure(TemplateDescription template) {
		// Adding the first measure to an empty song is not undoable.
		if (!getSongEditor().getMeasures().isEmpty()) {
			saveState();
		}
		super.addMeasure(template);
	}

	@Override
	public TemplateDescription duplicateMeasure(int measureNumber) {
		onBatchActionStart();
		TemplateDescription result = super.duplicateMeasure(measureNumber);
		onBatchActionFinish();
		return result;
	}

	@Override
	public TemplateDescription deleteMeasure() {
		saveState();
		return super.deleteMeasure();
	}

	synchronized public boolean undo() {
		return mUndoManager.undo();
	}

	private State getState() {
		if (!isSavingState) {
			// Null inside a batch; saveState then pushes nothing.
			return null;
		}
		return State.saveFrom(getSongEditor());
	}

	private void saveState() {
		saveState(getState());
	}

	private void saveState(State state) {
		if (state != null) {
			mUndoManager.submitUndoAction(new RevertStateAction(getSongEditor(),
					state));
		}
	}

}
