/*
 * Pairs an instrument with a duration kept between MIN_DURATION and MAX_DURATION; the constructor
 * throws outside that range, and the change methods refuse rather than clamp.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.InstrumentDescription;

public class Note {

	public static int MIN_DURATION = 1;
	public static int MAX_DURATION = 8;

	private InstrumentDescription mInstrument;
	private int mDuration;

	public Note(InstrumentDescription instrument) {
		this(instrument, 1);
	}

	public Note(InstrumentDescription instrument, int duration) {
		if (duration < MIN_DURATION || duration > MAX_DURATION) {
			throw new IllegalArgumentException("Invalid duration: " + duration);
		}
		mInstrument = instrument;
		mDuration = duration;
	}
	
	public static Note fromNote(Note note) {
		return new Note(note.getInstrument(), note.getDuration());
	}

	public InstrumentDescription getInstrument() {
		return mInstrument;
	}

	public int getDuration() {
		return mDuration;
	}

	public boolean increaseDuration(int number) {
		// With duration 6 and number 3, 6 > 8 - 3, so nothing changes and false is returned.
		if (mDuration > MAX_DURATION - number) {
			return false;
		}
		mDuration += number;
		return true;
	}

	public boolean increaseDuration() {
		return increaseDuration(1);
	}

	public boolean reduceDuration(int number) {
		// Duration 3 reduced by 2 gives 1; reducing it by 3 is refused since 3 < 1 + 3.
		if (mDuration < MIN_DURATION + number) {
			return false;
		}
		mDuration -= number;
		return true;
	}

	public boolean reduceDuration() {
		return reduceDuration(1);
	}

}
