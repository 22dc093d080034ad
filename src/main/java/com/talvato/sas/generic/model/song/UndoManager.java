/*
 * Keeps undo actions as a stack: undo pops the newest action and runs it, returning false when
 * there is none.
 */
package com.talvato.sas.generic.model.song;

import java.util.LinkedList;

public class UndoManager {
	private LinkedList<Runnable> mActions;
	
	public UndoManager() {
		mActions = new LinkedList<Runnable>();
	}

	public void submitUndoAction(Runnable action) {
		mActions.add(action);
	}
	
	public Runnable pop() {
		return mActions.isEmpty() ? null : mActions.removeLast();
	}
	
	public boolean undo() {
		Runnable action = pop();
		if (action == null) {
			return false;
		} else {
			action.run();
			return true;
		}
	}
}
