/*
 * Base activity that sends the volume keys to the music stream, gets an analytics object and
 * builds a LayoutTuner over the window's content view using a width the subclass supplies.
 * Analytics sessions open in onStart and close in onStop, and the tuner's cached bitmaps are
 * recycled in onDestroy.
 */
package com.talvato.sas.generic;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.talvato.sas.generic.analytics.Analytics;

public abstract class GenericActivity extends Activity {
	
	protected LayoutTuner mLayoutTuner; 
	
	protected Analytics mAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mAnalytics = Analytics.access(this);
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mLayoutTuner = new LayoutTuner((ViewGroup)findViewById(android.R.id.content), dm, getBasicWidth());
	}
	
	/**
	 * Called from onCreate, so a subclass's value must not depend on state that its own onCreate
	 * sets up after the super call.
	 */
	protected abstract int getBasicWidth();
	
	@Override
	protected void onStart() {
		super.onStart();
	    mAnalytics.startSession();
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   mAnalytics.stopSession();
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
		mLayoutTuner.releaseResources();
    }
}
