/*
 * Lists the kinds of measure change, each with a string value, plus a shared ACTION key string.
 */
package com.talvato.sas.generic.model;

public enum MeasuresAlteredAction {
	
	ADD("Add"), DELETE("Delete");
	
	final public static String ACTION = "Action";
	
	final public String name;
	
	MeasuresAlteredAction(String name) {
		this.name = name;
	}

}
