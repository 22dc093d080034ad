/*
 * Bundles an instrument description with its two drawable ids, a color id and a note texture as
 * public final fields.
 */
package com.talvato.sas.kids.model;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.kids.view.NoteTexture;

public class InstrumentDescriptionParams {
    public final InstrumentDescription instrument;
    public final int drawableId;
    public final int alternativeDrawableId;
    public final int colorId;
    public final NoteTexture texture;
    
    /**
     * Keeps only the description the Instrument returns, so both constructors end with the same
     * fields; instrument must be non-null here.
     */
    public InstrumentDescriptionParams(Instrument instrument, int drawableId, int alternativeDrawableId, int colorId, NoteTexture texture) {
    	this(instrument.getDescription(), drawableId, alternativeDrawableId, colorId, texture);
    }
    
    public InstrumentDescriptionParams(InstrumentDescription instrument, int drawableId, int alternativeDrawableId, int colorId, NoteTexture texture) {
        this.instrument = instrument;
        this.drawableId = drawableId;
        this.alternativeDrawableId = alternativeDrawableId;
        this.colorId = colorId;
        this.texture = texture;
    }
    
    @Override
    public String toString() {
    	// The text comes from the description, so a null description fails here.
    	return instrument.toString();
    }
}
