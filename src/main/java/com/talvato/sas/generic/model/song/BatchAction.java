/*
 * Collects Runnables and runs them in the order added as one Runnable; run leaves the list intact,
 * so the batch runs again until flush clears it.
 */
package com.talvato.sas.generic.model.song;

import java.util.ArrayList;
import java.util.Collection;

public class BatchAction implements Runnable {
	
	private Collection<Runnable> mCommands = new ArrayList<Runnable>();
	
	public void addCommand(Runnable command) {
		mCommands.add(command);
	}
	
	public boolean isEmpty() {
		return mCommands.isEmpty();
	}
	
	public void flush() {
		mCommands.clear();
	}

	@Override
	public void run() {
		for (Runnable command : mCommands) {
			command.run();
		}
	}
	
	protected Collection<Runnable> getCommands() {
		return mCommands;
	}
}
