package com.talvato.sas.generic.model;

/**
 * A cell of the song grid: x is the column, y the row. Equality and hashing use both coordinates.
 */
public class Position {

	private int x;
	private int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Moves this cell one row down.
	 */
	public void shiftY() {
		y++;
	}

	/**
	 * Euclidean distance in cells, so (0, 0) and (3, 4) are 5 apart.
	 */
	public double distance(Position other) {
		return Math.hypot(x - other.x, y - other.y);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Position other = (Position) obj;
		return x == other.x && y == other.y;
	}
}
