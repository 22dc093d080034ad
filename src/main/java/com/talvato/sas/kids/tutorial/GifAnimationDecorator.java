/*
 * Adds a looping GIF animation to a tutorial sticker. decorate decodes a raw resource into a
 * Movie, wraps it in a View that redraws itself every frame, places that view at the top centre of
 * layout_sticker and lays the sticker text below it.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvato.sas.kids.R;

import java.io.IOException;
import java.io.InputStream;

public class GifAnimationDecorator implements IStickerDecorator {
	private int mAnimationId;
	/**
	 * Zero means not started; the first draw records its start time, and the value is kept across
	 * decorate calls.
	 */
	private long mMovieStart;
	private Movie mMovie;
	
	public GifAnimationDecorator(int animationId) {
		mAnimationId = animationId;
	}

	@Override
	public void decorate(ViewGroup stickerView) {
		Context context = stickerView.getContext();
		InputStream stream = context.getResources().openRawResource(mAnimationId);
		mMovie = Movie.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		View gifView = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                long currentTime = SystemClock.uptimeMillis();
                
                if (mMovieStart == 0) {
                    mMovieStart = currentTime;
                }
                
                if (mMovie != null) {
                    // Elapsed time wraps at the movie's length, or at 1000 ms when it reports
                    // zero; 5000 ms elapsed on a 2400 ms movie shows the frame at 200 ms.
                    int relTime = (int) ((currentTime - mMovieStart) % (mMovie.duration() == 0 ? 1000 : mMovie.duration()));
                    mMovie.setTime(relTime);
                    mMovie.draw(canvas, 0, 0);
                    // Calling invalidate from onDraw schedules the next draw, which keeps the
                    // animation running.
                    invalidate();
                }
			}
		};
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Forces software rendering for this view on API 11 and later, where hardware
			// acceleration can be active.
			gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)stickerView.findViewById(R.id.text_sticker).getLayoutParams();
		textParams.addRule(RelativeLayout.BELOW, R.id.text_title);
		
		RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(mMovie.width(), mMovie.height());
		gifParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		gifParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		gifView.setLayoutParams(gifParams);
		// This id is the one the BELOW rule above refers to, placing the text under the animation.
		gifView.setId(R.id.text_title);
		
		ViewGroup stickerLayout = (ViewGroup)stickerView.findViewById(R.id.layout_sticker);
		stickerLayout.addView(gifView);
	}
}
