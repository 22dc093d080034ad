/*
 * Holds a chord's display name and its tone names, stored as passed without copying.
 */
package com.talvato.sas.kids.model;

public class ChordInfo {
    public final String name;
    public final String[] tones;
    
    public ChordInfo(String name, String[] tones) {
        this.name = name;
        this.tones = tones;
    }

}
