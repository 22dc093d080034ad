/*
 * Animates a shrinking note for the delete step: mDuration drops by one per loop from
 * Note.MAX_DURATION and, once below zero, resets and reports a restart.
 */
package com.talvato.sas.kids.tutorial;

import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.view.IGraphicsManager;

class DeleteNoteAnimationDecorator extends NoteDurationAnimationDecorator {
    DeleteNoteAnimationDecorator(IGraphicsManager graphicsManager) {
    	super(graphicsManager);
        mDuration = Note.MAX_DURATION;
    }

    @Override
    protected boolean onLoop() {
    	if(mDuration < 0) {
    		mDuration = Note.MAX_DURATION;
    		return true;
    	} else {
	        mDuration--;
	        return false;
    	}
    }
}
