/*
 * Animates one drum from a start cell to an end cell; update advances it and hasLanded tells when
 * it is close enough to be placed.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;

public class DrumDrop {

	private Position start, end;

	private float currentX, currentY;

	private InstrumentDescription instrument;

	private int count;

	public DrumDrop(Position start, Position end,
			InstrumentDescription instrument) {
		this.start = start;
		this.end = end;
		this.currentX = start.getX();
		this.currentY = start.getY();
		this.instrument = instrument;
		this.count = -10;
	}
	
	/**
	 * Shares the start Position but copies the end, which shiftEndY moves in place. Progress
	 * restarts at count -10.
	 */
	public static DrumDrop from(DrumDrop drop) {
		Position end = drop.getEndPosition();
		return new DrumDrop(drop.getStartPosition(),
				new Position(end.getX(), end.getY()), drop.getInstrument());
	}

	public InstrumentDescription getInstrument() {
		return this.instrument;
	}

	public int getCount() {
		return this.count;
	}

	public Position getStartPosition() {
		return start;
	}

	public Position getEndPosition() {
		return end;
	}

	public float getCurrentX() {
		return currentX;
	}

	public float getCurrentY() {
		return currentY;
	}

	public void shiftEndY() {
		end.shiftY();
	}

	public void update() {
		// count rises by 2 before use, running -8, -6 and so on; (atan(count) + π/2) / π eases
		// from about 0.04 through 0.5 at count 0 toward 1, scaling the start-to-end distance on
		// each axis.
		this.currentX = (float) ((Math.atan(this.count += 2) + Math.PI / 2)
				/ Math.PI * (this.end.getX() - this.start.getX()) + this.start
				.getX());
		this.currentY = (float) ((Math.atan(this.count) + Math.PI / 2)
				/ Math.PI * (this.end.getY() - this.start.getY()) + this.start
				.getY());
	}

	public boolean hasLanded() {
		// A one-row drop lands on the sixth update (count 2, fraction about 0.85); a drop whose
		// start equals its end lands on the first.
		return Math.abs(this.currentX - this.end.getX()) < .2
				&& Math.abs(this.currentY - this.end.getY()) < .2;
	}

}
