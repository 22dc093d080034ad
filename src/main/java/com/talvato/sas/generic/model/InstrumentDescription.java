/*
 * Holds an instrument's id, name resource id, code, volume and category, plus a tag slot where
 * callers can attach any object. Equality and hashing use only id, so descriptions that share an
 * id count as equal in sets and maps whatever their other fields hold.
 */
package com.talvato.sas.generic.model;

public class InstrumentDescription {
	
	private Object tag;
	
	private String id;
	
	private int nameId;
	
	private String code;
	
	private InstrumentCategory category;
	
	private float volume;
	
	public InstrumentDescription(String id, int nameId, String code,
			float volume, InstrumentCategory category) {
		super();
		this.id = id;
		this.nameId = nameId;
		this.code = code;
		this.volume = volume;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public int getNameResourceId() {
		return nameId;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * True for the DRUMS and PERCUSSION categories only; a null category gives false.
	 */
	public boolean isDrum() {
		return category == InstrumentCategory.DRUMS || category == InstrumentCategory.PERCUSSION;
	}

	public float getVolume() {
		return volume;
    }

	/**
	 * @return the category
	 */
	public InstrumentCategory getCategory() {
		return category;
	}

	/**
	 * The tag is left out of equals and hashCode, so setting it does not disturb hashed
	 * collections.
	 */
	public void setTag(Object tag) {
		this.tag = tag;
    }

	public Object getTag() {
		return tag;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		InstrumentDescription other = (InstrumentDescription) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
