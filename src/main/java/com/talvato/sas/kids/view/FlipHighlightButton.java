/*
 * Makes a button start a 250 ms 3D flip from 0 to 90 degrees around its centre whenever a touch
 * event leaves it in HighlightButton's touched state.
 */
package com.talvato.sas.kids.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

public class FlipHighlightButton extends HighlightButton {

    public FlipHighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlipHighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipHighlightButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        
        // Checked after super has handled the event, so the touched state is current. Every such
        // event, a move included, posts the animation and restarts it.
        if (isTouched()) {
            // Posted so that the animation starts after this event dispatch returns.
            post(new Runnable() {
                @Override
                public void run() {
                    applyRotation(0, 90); 
                }
            });
        }
        
        return ret;
    }
    
    private void applyRotation(float start, float end) {
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;

        Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(250);
        rotation.setInterpolator(new AccelerateInterpolator());
        startAnimation(rotation);
    }
}
