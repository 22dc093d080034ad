/*
 * Sizes a note box whose width grows with mDuration, which subclasses set; durations outside
 * Note's range yield null, so nothing is drawn that tick.
 */
package com.talvato.sas.kids.tutorial;

import android.graphics.Rect;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.view.IGraphicsManager;

abstract class NoteDurationAnimationDecorator extends NoteAnimationDecorator
{
	protected int mDuration;
	
	NoteDurationAnimationDecorator(IGraphicsManager manager)
	{
		super(manager);
	}
	
	@Override
	protected Note onNextFrame(InstrumentDescription instrument, Rect frameRect, int displayWidth, int displayHeight)
	{
		if (mDuration < Note.MIN_DURATION || mDuration > Note.MAX_DURATION)
			return null;
		int left = 0;
		// The box covers the middle half of the view's height; a height of 100 gives top 25 and
		// bottom 75.
		int top = Math.round(displayHeight * .25f);
		// The division runs first, so right is a whole multiple of displayWidth /
		// Note.MAX_DURATION.
		int right = (displayWidth / Note.MAX_DURATION) * mDuration;
		int bottom = Math.round(displayHeight * .75f);
		frameRect.set(left, top, right, bottom);
		
		return new Note(instrument, mDuration);
	}
}
