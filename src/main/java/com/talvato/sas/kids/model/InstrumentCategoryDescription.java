/*
 * Describes an instrument category with a name and two drawable ids, and lets a subclass supply
 * its instruments on first request. getInstruments consults a static map shared by every category;
 * on a miss it calls getCategoryInstruments and stores the result, so later calls return that same
 * array. The map keys rely on equals and hashCode, which compare only the class and the name.
 */
package com.talvato.sas.kids.model;

import java.util.HashMap;
import java.util.Map;

public abstract class InstrumentCategoryDescription implements IDrawableItem {
    private static final Map<InstrumentCategoryDescription, InstrumentMenuItem[]> mCategoryItems = new HashMap<InstrumentCategoryDescription, InstrumentMenuItem[]>();
    private String name;
    private int drawableId;
    private int alternativeDrawableId;
    
    public InstrumentCategoryDescription(String name, int drawableId, int alternativeDrawableId) {
        this.name = name;
        this.drawableId = drawableId;
        this.alternativeDrawableId = alternativeDrawableId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getDrawableId() {
        return drawableId;
    }
    
    public int getAlternativeDrawableId() {
        return alternativeDrawableId;
    }

    public InstrumentMenuItem[] getInstruments() {
        // Two instances of one subclass with the same name share one cache slot; if the subclass
        // returns null, the lookup misses again and getCategoryInstruments runs again.
        InstrumentMenuItem[] items = mCategoryItems.get(this);
        if(items == null) {
            items = getCategoryInstruments();
            mCategoryItems.put(this, items);
        }
        return items;
    }
    
    protected abstract InstrumentMenuItem[] getCategoryInstruments();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name hashes to 31 (31 * 1 + 0).
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InstrumentCategoryDescription other = (InstrumentCategoryDescription) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    
}
