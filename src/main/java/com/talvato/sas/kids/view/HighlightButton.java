package com.talvato.sas.kids.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image button that knows whether a finger is down on it, so subclasses can draw a highlight.
 */
public class HighlightButton extends ImageView {

    private boolean isTouched;

    public HighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightButton(Context context) {
        super(context);
    }

    public boolean isTouched() {
        return isTouched;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouched = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouched = false;
                invalidate();
                break;
            default:
                break;
        }
        // The base class still handles the click.
        return super.onTouchEvent(event);
    }
}
