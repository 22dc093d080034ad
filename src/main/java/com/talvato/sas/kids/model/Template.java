/*
 * Defines the scene templates, each wrapping a TemplateDescription built from a display name,
 * button and background drawables, a number and a map of two chords' tones. chordMapFrom runs as
 * each constant is built, keying the first chord's tones from 0 and the second's from 100.
 * getAllTemplates and forId expose the descriptions and look up constants by their description
 * name.
 */
package com.talvato.sas.kids.model;

import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.kids.R;

import java.util.HashMap;
import java.util.Map;

public enum Template {
    SEA(new TemplateDescription("Sea", R.drawable.button_template_sea, R.drawable.background_template_sea, 100, chordMapFrom(new ChordInfo[] {
    		Chord.AM7.info,
    		Chord.F6.info
    }))),
    FOREST(new TemplateDescription("Forest", R.drawable.button_template_forest, R.drawable.background_template_forest, 150, chordMapFrom(new ChordInfo[] {
    		Chord.C6.info,
    		Chord.FMAJ7.info
    }))),
    MOUNTAIN(new TemplateDescription("Mountain", R.drawable.button_template_mountain, R.drawable.background_template_mountain, 80, chordMapFrom(new ChordInfo[] {
    		Chord.EM7.info,
    		Chord.FMAJ7.info
    }))),
    JUNGLE(new TemplateDescription("Jungle", R.drawable.button_template_jungle, R.drawable.background_template_jungle, 140, chordMapFrom(new ChordInfo[] {
    		Chord.AM7_JUNGLE.info,
    		Chord.DM7_JUNGLE.info
    }))),
    DESERT(new TemplateDescription("Desert", R.drawable.button_template_desert, R.drawable.background_template_desert, 130, chordMapFrom(new ChordInfo[] {
    		Chord.AM7.info,
    		Chord.E7B9.info
    }))),
    SPACE(new TemplateDescription("Space", R.drawable.button_template_space, R.drawable.background_template_space, 75, chordMapFrom(new ChordInfo[] {
    		Chord.AM7.info,
    		Chord.FM6.info
    }))),
    ISLAND(new TemplateDescription("Island", R.drawable.button_template_island, R.drawable.background_template_island, 105, chordMapFrom(new ChordInfo[] {
    		Chord.C6.info,
    		Chord.DM7_ISLAND.info
    }))),
    UNDERGROUND(new TemplateDescription("Underground", R.drawable.button_template_underground, R.drawable.background_template_underground, 160, chordMapFrom(new ChordInfo[] {
    		Chord.C6.info,
    		Chord.G7.info
    })));
    
    /**
     * Assigned only in the constructor.
     */
    private TemplateDescription description;
    private  Template(TemplateDescription description) {
        this.description = description;
    }
    
    public static TemplateDescription[] getAllTemplates() {
    	// Builds a fresh array on each call, in declaration order, so callers may change it
    	// without touching the enum.
    	Template[] enumValues = values();
    	TemplateDescription[] itemValues = new TemplateDescription[enumValues.length];
    	for(int i = 0; i < enumValues.length; i++) {
    		itemValues[i] = enumValues[i].getDescription();
    	}
    	return itemValues;
    }
    
    public String getId() {
    	return description.getName();
    }
    
    public TemplateDescription getDescription() {
        return description;
    }
    
    /**
     * Unlike SongTranslator.fromName, an unmatched or null id yields null here, so callers must
     * check the result.
     */
    public static Template forId(String id) {
    	for(Template t : Template.values()) {
    		if(t.getId().equals(id)) {
    			return t;
    		}
    	}
    	
    	return null;
    }
    
    // Each chord's tones get consecutive keys starting at chordIndex * 100
    private static Map<Integer, String> chordMapFrom(ChordInfo[] chords) {
    	// For SEA, keys 0 to 12 map to the Am7 tones "E5" through "A1" and keys 100 to 112 to the
    	// F6 tones "F5" through "F2"; keys stay distinct only while each chord has at most 100
    	// tones, and every chord here has 13.
    	Map<Integer, String> chordMap = new HashMap<Integer, String>();
    	for(int i = 0; i < chords.length; i++) {
    		String[] tones = chords[i].tones;
    		int key = i * 100;
    		for(int j = 0; j < tones.length; j++) {
    			chordMap.put(key++, tones[j]);
    		}
    	}
    	return chordMap;
    }
}
