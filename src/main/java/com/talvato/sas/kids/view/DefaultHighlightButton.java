package com.talvato.sas.kids.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Currently, the default behavior is to apply a grey color filter to the source
 * image.
 *
 */
public class DefaultHighlightButton extends DimHighlightButton {

    /**
     * Adds nothing of its own; the constructors only forward to DimHighlightButton, which does all
     * the drawing.
     */
    public DefaultHighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DefaultHighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultHighlightButton(Context context) {
        super(context);
    }

}
