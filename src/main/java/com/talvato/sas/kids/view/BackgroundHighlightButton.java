/*
 * Draws a button that paints a grey rounded rectangle behind its image while HighlightButton
 * reports it touched. onDraw skips the superclass drawing and draws a single drawable: the
 * background if one is set, otherwise the image drawable. When neither exists, only the highlight
 * is drawn.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class BackgroundHighlightButton extends HighlightButton {

    private RectF mRect;
    private Paint mPaint;
    
    public BackgroundHighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }

    public BackgroundHighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }

    public BackgroundHighlightButton(Context context) {
        super(context);
        
        init();
    }
    
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(150, 150, 150));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isTouched()) {
            // Drawn before the drawable so that the highlight sits underneath it.
            canvas.drawRoundRect(getRect(), 10, 10, mPaint);
        }
        
        Drawable d = getBackground();
        if (d == null) {
            if ((d = getDrawable()) == null) {
                return;
            }
        }
        d.draw(canvas);
    }
    
    /**
     * The rectangle is built from the view size at the first touched draw and is reused on every
     * later draw.
     */
    private RectF getRect() {
        if (mRect == null) {
            mRect = new RectF(0, 0, getWidth(), getHeight());
        }
        return mRect;
    }
    
}
