/*
 * Lists four kinds of song-structure change, each carrying a string value, with ACTION as a shared
 * key string.
 */
package com.talvato.sas.generic.model;

public enum SongStructureAlteredAction {
	
	ADD("Add"), DELETE("Delete"), MOVE_TO("Move_To"), DURATION("Duration");
	
	final public static String ACTION = "Action";
	
	final public String name;
	
	SongStructureAlteredAction(String name) {
		this.name = name;
	}

}
