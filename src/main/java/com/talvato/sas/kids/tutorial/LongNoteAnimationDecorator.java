/*
 * Animates a growing note for the long-note step: mDuration rises by one per loop from
 * Note.MIN_DURATION and, after passing Note.MAX_DURATION + 1, resets and reports a restart.
 */
package com.talvato.sas.kids.tutorial;

import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.view.IGraphicsManager;

class LongNoteAnimationDecorator extends NoteDurationAnimationDecorator {
    LongNoteAnimationDecorator(IGraphicsManager graphicsManager) {
    	super(graphicsManager);
        mDuration = Note.MIN_DURATION;
    }

    @Override
    protected boolean onLoop() {
    	if(mDuration > Note.MAX_DURATION + 1) {
    		mDuration = Note.MIN_DURATION;
    		return true;
    	} else {
	        mDuration++;
	        return false;
    	}
    }
}
