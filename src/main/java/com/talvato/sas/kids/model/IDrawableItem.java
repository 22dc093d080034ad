package com.talvato.sas.kids.model;

/**
 * Generic interface for all classes that present drawable images to the user interface.
 * 
 */
public interface IDrawableItem {
	/**
	 * Returns the drawable resource id of the item's image.
	 */
	public int getDrawableId();
}
