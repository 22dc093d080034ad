/*
 * Turns stored song data into a SongEditor through the inherited translate, and resolves template
 * names against the Template enum.
 */
package com.talvato.sas.kids.model;

import com.talvato.sas.generic.model.TemplateDescription;
import com.talvato.sas.generic.model.song.DefaultSongTranslator;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;

public class SongTranslator extends DefaultSongTranslator {
	
	public SongEditor from(SongData songData) {
		return translate(songData.cipher, songData.templates, songData.authors, songData.title, songData.swing, songData.tempo, songData.timestamp);
	}

	@Override
	protected TemplateDescription fromName(String name) {
		for(Template t : Template.values()) {
			TemplateDescription td = t.getDescription();
			if(td.getName().equals(name)) {
				return td;
			}
		}
		
		return Template.DESERT.getDescription();
	}

}
