/*
 * Loads audio resources into an Android SoundPool on demand and plays them, where a note is the
 * resource id passed to SoundPool.load. Two maps link a note to its sample id (-1 while loading)
 * and a sample id back to its note; play requests for a note not yet loaded are queued per note
 * and replayed from the load-complete callback. Timed playback schedules a stop on a shared Timer,
 * and releaseResources cancels that timer and releases the pool.
 */
package com.talvato.sas.generic.model.song;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPoolManager {
	private class SoundData {
		public final float volume;
		public final long duration;
		
		SoundData(float volume, long duration) {
			this.volume = volume;
			this.duration = duration;
		}
	}
	
	public interface ILoadCompletedListener {
		void onLoadCompleted(int note);
	}

	private SoundPool mSoundPool;
	private Context mContext;
	/** note -> sound */
	private SparseIntArray mNoteSounds;
	/**
	 * Filled when a load is requested, so the load callback can find which note a sample id
	 * belongs to.
	 */
	private SparseIntArray mSoundNotes;
	/**
	 * Play requests (volume and duration) waiting for a note's load to finish, keyed by note.
	 */
	private SparseArray<Collection<SoundData>> mPendingSounds;
	private Timer mTimer;
	private volatile boolean isPlaying; 
	private ILoadCompletedListener mListener;
	private SoundPool.OnLoadCompleteListener mSoundPoolListener = new SoundPool.OnLoadCompleteListener() {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			onLoadCompleteInternal(sampleId, status);
		}
	};
	
	public SoundPoolManager(Context context) {
		// With the default of one stream, starting a sound can cut off the one already playing.
		this(context, 1);
	}

	public SoundPoolManager(Context context, int maxStreams) {
		mContext = context;
		mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(mSoundPoolListener);
		mNoteSounds = new SparseIntArray();
		mSoundNotes = new SparseIntArray();
		mPendingSounds = new SparseArray<Collection<SoundData>>();
		mTimer = new Timer();
	}
	
	public void setListener(ILoadCompletedListener listener) {
		mListener = listener;
	}
	
	/**
	 * True only once a sample id is stored; isQueued is also true while the load is still running.
	 */
	public synchronized boolean isLoaded(int note) {
		return mNoteSounds.get(note, -1) >= 0;
	}
	
	public synchronized boolean isQueued(int note) {
		return mNoteSounds.indexOfKey(note) >= 0;
	}
	
	/** @return sound index. Or -1 if the note is invalid, 0 if its loading. */
	public synchronized int loadNote(int note) {
		if (note == 0) {
			return -1;
		}
		int sound = mNoteSounds.get(note, -1);
		if (sound >= 0) {
			return sound;
		}
		if (mNoteSounds.indexOfKey(note) >= 0) {
			return 0;
		}
		// The -1 placeholder goes in before loading, so repeated calls during the load return 0
		// instead of loading again.
		mNoteSounds.put(note, -1);
		sound = mSoundPool.load(mContext, note, 1);
		mSoundNotes.put(sound, note);
		return 0;
	}

	/**
	 * Drops queued play requests; loads already running still complete.
	 */
	public synchronized void flush() {
		mPendingSounds.clear();
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void releaseResources() {
		// Timer.cancel discards stop tasks that have not run yet.
		mTimer.cancel();
		mSoundPool.release();
		mSoundPool = null;
		mNoteSounds.clear();
		mSoundNotes.clear();
		mPendingSounds.clear();
	}

	public synchronized void play(int note) {
		play(note, 1);
	}

	public synchronized void play(int note, float volume) {
		play(note, volume, 0);
	}

	public synchronized void play(int note, float volume, long duration) {
		int sound = loadNote(note);
		// A sample id above 0 plays at once; otherwise the request is queued under its note and
		// played when the load completes.
		if (sound > 0) {
			doPlay(sound, volume, duration);
			return;
		} else {
			Collection<SoundData> onePendingDatas = mPendingSounds.get(note);
			if (onePendingDatas == null) {
				onePendingDatas = new ArrayList<SoundData>();
				mPendingSounds.put(note, onePendingDatas);
			}
			onePendingDatas.add(new SoundData(volume, duration));
		}
	}

	private void doPlay(int sound, float volume, long duration) {
		int streamId = playSound(sound, volume);
		// Duration is in milliseconds; 0 lets the sound play out.
		if (duration > 0) {
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The pool may have been released before the task runs, or while it runs.
					SoundPool soundPool = mSoundPool;
					if (soundPool != null) {
						soundPool.stop(streamId);
					}
				}
			}, duration);
		}
	}

	private int playSound(int sound, float volume) {
		// Same volume on both channels, priority 1, no looping, normal rate.
		return mSoundPool.play(sound, volume, volume, 1, 0, 1);
	}
	
	/**
	 * Runs inside the synchronized load callback, so it sees the maps in a consistent state.
	 */
	private void playPendingSounds(int sound) {
		int note = mSoundNotes.get(sound);
		Collection<SoundData> datas = mPendingSounds.get(note);
		if (datas == null) {
			return;
		}
		for (SoundData data : datas) {
			doPlay(sound, data.volume, data.duration);
		}
	}
	
	/**
	 * The listener is also notified when a load fails. On failure the entry is removed, so the
	 * next loadNote tries again. The listener runs after the note is recorded, so isLoaded answers
	 * for it.
	 */
	private synchronized void onLoadCompleteInternal(int sampleId, int status) {
		int note = mSoundNotes.get(sampleId);
		// SoundPool reports a status of 0 for a successful load.
		if (status == 0) {
			mNoteSounds.put(note, sampleId);
			playPendingSounds(sampleId);
		} else {
			mNoteSounds.delete(note);
		}
		if (mListener != null) {
			mListener.onLoadCompleted(note);
		}
	}
}
