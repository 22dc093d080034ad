/*
 * Describes a measure template by name, thumbnail and background ids, tempo and a chord map keyed
 * by row. Equality, hashing and toString all use only the name.
 */
package com.talvato.sas.generic.model;

import java.util.Map;

public class TemplateDescription {

	private String name;
	private int thumbId;
	private int backgroundId;
	private int tempo;
	
	private Map<Integer, String> chordMap;
	
	public TemplateDescription(String name, int thumbId, int backgroundId, int tempo,
			Map<Integer, String> chordMap) {
		super();
		this.name = name;
		this.thumbId = thumbId;
		this.backgroundId = backgroundId;
		this.tempo = tempo;
		this.chordMap = chordMap;
	}

	public String getName() {
		return name;
	}

	public int getThumbId() {
		return thumbId;
	}
	
	public int getBackgroundId() {
		return backgroundId;
	}

	public int getTempo() {
		return tempo;
	}

	/**
	 * Each 16-column span is split in two: the first eight columns read chordMap at key y, the
	 * last eight at y + 100. For example, x = 21 gives 21 % 16 = 5, so key y; x = 27 gives 11, so
	 * key y + 100. A missing key yields null.
	 */
	public String getTone(Position position) {
		int y = position.getY();
		if (position.getX() % 16 >= 8) {
			y += 100;
		}
		return chordMap.get(y);
	}
	
	public Map<Integer, String> getChordMap() {
		return chordMap;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		TemplateDescription other = (TemplateDescription) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
	
}
