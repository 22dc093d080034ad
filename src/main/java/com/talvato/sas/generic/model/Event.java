/*
 * Fixed set of named events, each carrying a display label. getName returns that label, so
 * UNDO_USED gives "Undo_Used", while the built-in name() still returns "UNDO_USED".
 */
package com.talvato.sas.generic.model;

public enum Event {

		COMPOSITION_STARTED ("Composition_Started"),
		INSTRUMENT_SELECTED ("Instrument_Selected"),
		SONG_STRUCTURE_ALTERED ("Song_Structure_Altered"),
		MEASURES_ALTERED ("Measures_Altered"),
		UNDO_USED ("Undo_Used"),
		PLAYBACK_ALTERED ("Playback_Altered"),
		SCREEN_VISITED ("Screen_Visited"),
		SONG_SHARED ("Song_Shared"),
		SONG_DELETED ("Song_Deleted");
		
					
		private String name;
		
		Event(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
}
