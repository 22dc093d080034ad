/*
 * Draws a button's bitmap drawable darkened with a grey multiply filter while HighlightButton
 * reports it touched, and unfiltered otherwise. The background is used when set, otherwise the
 * image drawable, and nothing is drawn when both are null.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class DimHighlightButton extends HighlightButton {

    /**
     * Multiplying by this grey scales each colour channel by 185/255 and alpha by 155/255, so
     * opaque white comes out as grey 185 at alpha 155.
     */
    private static final int FILTERED_GREY = Color.argb(155, 185, 185, 185);
    
    private ColorFilter mSelectedColorFilter;
    
    public DimHighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }

    public DimHighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }

    public DimHighlightButton(Context context) {
        super(context);
        
        init();
    }

    private void init() {
        mSelectedColorFilter = new PorterDuffColorFilter(FILTERED_GREY, PorterDuff.Mode.MULTIPLY);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        BitmapDrawable d = (BitmapDrawable)getBackground();
        if (d == null) {
            if ((d = (BitmapDrawable)getDrawable()) == null) {
                return;
            }
        }
        
        // The filter is set or cleared on every draw because it stays on the drawable between
        // frames, and a filter left in place would keep the button dim after release.
        if (isTouched()) {
            d.setColorFilter(mSelectedColorFilter); 
        }
        else {
            d.clearColorFilter();
        }
        
        d.draw(canvas);
    }
    
}
