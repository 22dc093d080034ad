/*
 * Lists three variants of a measure change, each carrying a string value, with AUXILARY as a
 * shared key string.
 */
package com.talvato.sas.generic.model;

public enum MeasuresAlteredAux {
	
	QUICK_ADD("Qiuck_Add"), ADVANCED_BLANK("Advanced_Blank"), ADVANCED_DUPLICATE("Advanced_Duplicate");
	
	final public static String AUXILARY = "Auxilary";
	
	
	final public String  name;
	
	MeasuresAlteredAux(String name) {
		this.name = name;
	}
}
