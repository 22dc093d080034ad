/*
 * Pairs an instrument description with the drawable shown for it, so menus can treat instruments
 * as drawable items through IDrawableItem.
 */
package com.talvato.sas.kids.model;

import com.talvato.sas.generic.model.InstrumentDescription;

public class InstrumentMenuItem implements IDrawableItem {

    private InstrumentDescription instrument;
    private int drawableId;
    
    public InstrumentMenuItem(InstrumentDescription instrument, int drawableId) {
        this.instrument = instrument;
        this.drawableId = drawableId;
    }

    public InstrumentDescription getInstrument() {
        return instrument;
    }
    
    @Override
    public int getDrawableId() {
        return drawableId;
    }

}
