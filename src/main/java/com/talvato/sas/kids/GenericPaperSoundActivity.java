package com.talvato.sas.kids;

import com.talvato.sas.generic.model.song.SoundPoolManager;

/**
 * Plays the screen-open sound on every start and releases its sounds on stop.
 */
public class GenericPaperSoundActivity extends GenericActivity {

	private SoundPoolManager mSoundPoolManager;

	@Override
	protected void onStart() {
		super.onStart();
		// A new manager on each start, because onStop releases the previous one.
		mSoundPoolManager = new SoundPoolManager(this);
		mSoundPoolManager.play(R.raw.open);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSoundPoolManager.releaseResources();
	}
}
