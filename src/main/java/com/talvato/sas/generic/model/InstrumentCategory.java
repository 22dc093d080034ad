/*
 * Seven instrument groups whose toString returns a capitalised label, so DRUMS prints "Drums"
 * while name() stays "DRUMS".
 */
package com.talvato.sas.generic.model;

public enum InstrumentCategory {
	KEYBOARDS ("Keyboards"), STRINGS ("Strings"), WOODWINDS ("Woodwinds"), BRASS ("Brass"), DRUMS ("Drums"), VOICE ("Voice"), PERCUSSION ("Percussion");
	public final String name;
	
	
	public String toString(){
		return name;
	}
	
	InstrumentCategory(String name){
		this.name = name;
	}
	
}
