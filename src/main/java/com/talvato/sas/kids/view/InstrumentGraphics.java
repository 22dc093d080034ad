/*
 * Immutable pairing of a colour resource id and a NoteTexture for an instrument's notes. DEFAULT
 * uses default_color with texture A.
 */
package com.talvato.sas.kids.view;

import com.talvato.sas.kids.R;

public class InstrumentGraphics {

    public static final InstrumentGraphics DEFAULT = new InstrumentGraphics(R.color.default_color, NoteTexture.A);

    public final int colorId;
    public final NoteTexture texture;
    
    public InstrumentGraphics(int colorId, NoteTexture texture) {
        this.colorId = colorId;
        this.texture = texture;
    }
}
