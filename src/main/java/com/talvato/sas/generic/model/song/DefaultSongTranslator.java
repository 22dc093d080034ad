/*
 * Converts between template lists and their names, and between instrument codes and descriptions,
 * leaving name-to-template lookup to subclasses through fromName. Template conversions keep list
 * order.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DefaultSongTranslator extends SongTranslator {
	
	protected Map<String, InstrumentDescription> instrumentMap;
	
	public DefaultSongTranslator() {
		super();
		this.instrumentMap = new HashMap<String, InstrumentDescription>();
	}

	@Override
	protected List<String> fromTemplates(List<TemplateDescription> templates) {
		List<String> names = new ArrayList<String>();
		for (TemplateDescription template : templates) {
			names.add(template.getName());
		}
		return names;
	}
	
	@Override
	protected List<TemplateDescription> fromTemplateNames(List<String> templateNames) {
		List<TemplateDescription> templates = new ArrayList<TemplateDescription>();
		for (String name : templateNames) {
			templates.add(fromName(name));
		}
		return templates;
	}
	
	protected abstract TemplateDescription fromName(String name);
	
	@Override
	protected InstrumentDescription instrumentFromCode(String code) {
		if (code == null) {
			return null;
		}
		InstrumentDescription result = instrumentMap.get(code);
		if (result != null) {
			return result;
		}
		
		for (Instrument instrument : Instrument.values()) {
			result = instrument.getDescription();
			if (code.equals(result.getCode())) {
				instrumentMap.put(code, result);
				return result;
			}
		}
		return null;
	}

}
