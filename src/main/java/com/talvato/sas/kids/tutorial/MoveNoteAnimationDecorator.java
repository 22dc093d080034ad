/*
 * Animates a dragged note for the move step, returning a half-length note each frame while its
 * bounds follow a bent path that restarts below y -40.
 */
package com.talvato.sas.kids.tutorial;

import android.graphics.Rect;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.view.IGraphicsManager;

class MoveNoteAnimationDecorator extends NoteAnimationDecorator {
    private int x = 0, y = 0;
    
    MoveNoteAnimationDecorator(IGraphicsManager graphicsManager) {
    	super(graphicsManager);
    }

    @Override
    protected boolean onLoop() {
        if(y < -2 * 20) {
            // Restart the animation once the note has risen far enough
            x = 0;
            y = 0;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Note onNextFrame(InstrumentDescription instrument, Rect noteBounds, int left, int top) {
    	// The bounds are half of left and top in size; with left 200 the bend comes at x 50, y
    	// grows to 23 by x 45 and then drops by 0, 3, 5, 8, 10 and so on per frame, passing -40 at
    	// x 85.
    	noteBounds.set(x, y, Math.round(x+left*0.5f), Math.round(y+top*0.5f));
        x += 5;
        int threshold = left / 4;
        if(x < threshold) {
            y = Math.round(0.5f * x);
        } else {
            y -= Math.round(0.5f * (x - threshold));
        }
        
        return new Note(instrument, Note.MAX_DURATION/2);
    }
}
