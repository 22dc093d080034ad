/*
 * Adds a view along the top of a sticker that redraws itself and shows a note picked by a
 * subclass. Its onDraw runs a frame clock held in this decorator's fields. After a start delay,
 * each 200 ms tick calls onLoop and onNextFrame, and the current note is drawn into its box on
 * every draw. Since the state sits in the decorator, every view it decorates shares one clock.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.kids.R;
import com.talvato.sas.kids.view.IGraphicsManager;

/**Maintains internal state to render animated note in sticker area
 */
abstract class NoteAnimationDecorator implements IStickerDecorator
{
	/**
	 * Ticks counted before subclasses are asked for frames; with FRAME_DELAY at 200 ms this gives
	 * a 1000 ms pause after the first draw or after a loop reset.
	 */
	private static final int OFFSET_FRAMES = 5;
	private static final int FRAME_DELAY = 200;
	
	private IGraphicsManager mGraphicsManager;
	private InstrumentDescription mInstrument;
	
	private Paint mPaint;
	private Note mNote;
	private Rect mRect;
	private int mDisplayedFrames;
	/**
	 * Uptime in ms when the next tick is due; 0 means the clock has not started yet.
	 */
	private long mNextFrameUpdate;
	
	public NoteAnimationDecorator(IGraphicsManager manager)
	{
		mGraphicsManager = manager;
		mPaint = new Paint();
		mRect = new Rect();
		mNextFrameUpdate = 0;
		mInstrument = Instrument.PIANO.getDescription();
		mDisplayedFrames = 0;
	}
	
	public void updateInstrument(InstrumentDescription instrument)
	{
		mInstrument = instrument;
	}
	
	@Override
	public void decorate(final ViewGroup sticker)
	{
		final Context context = sticker.getContext();
		View animationCanvas = new View(context)
		{
			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);

				long now = SystemClock.uptimeMillis();
				if (mNextFrameUpdate == 0)
					mNextFrameUpdate = now;
				
				if (mNextFrameUpdate <= now)
				{
					//Do an animation delay
					if (mDisplayedFrames >= OFFSET_FRAMES)
					{
						// A loop restart zeroes the counter, so the next five ticks hold the note
						// set on this tick before frames resume.
						if (onLoop()){
							mDisplayedFrames = 0;
						}
						
						mNote = onNextFrame(mInstrument, mRect, getWidth(), getHeight());
					}
					else
						mDisplayedFrames++;
					
					// Advancing from the scheduled time rather than from now keeps a steady 200 ms
					// cadence; a late draw handles one tick and the following draws catch up.
					mNextFrameUpdate += FRAME_DELAY;
				}
				
				if (mNote != null)
				{
					mGraphicsManager.drawNote(canvas, mRect, mNote, mPaint, false);
				}
				
				invalidate();
			}
		};
		
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) sticker.findViewById(R.id.text_sticker).getLayoutParams();
		textParams.addRule(RelativeLayout.BELOW, R.id.text_title);
		
		RelativeLayout.LayoutParams animationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getInteger(R.integer.tutorial_animation_height));
		animationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		animationParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		animationParams.leftMargin = 5;
		
		animationCanvas.setLayoutParams(animationParams);
		//Takes the title id so the sticker text is placed below the animation
		animationCanvas.setId(R.id.text_title);

		((ViewGroup)sticker.findViewById(R.id.layout_sticker)).addView(animationCanvas);
	}
	
	protected abstract boolean onLoop();
	protected abstract Note onNextFrame(InstrumentDescription instrument, Rect frameRect, int displayWidth, int displayHeight);
}
