/*
 * Plays a song's note grid as sound. A fixed two-thread executor runs the step loop in run() and,
 * separately, a bulk load of every distinct resolvable sound in the song. Each grid cell maps to a
 * raw resource name, built from the instrument id and the measure template's tone, which is
 * resolved once and cached; the cell is then routed to one of three sound pools by instrument.
 * While a bulk load is pending its callback is non-null: start() throws, playColumn and playNote
 * refuse, and bulkLoad itself throws while playing. Load completions are funnelled through a
 * Handler on a dedicated HandlerThread, so the pending set shrinks on one thread until it empties
 * and the callback fires.
 */
package com.talvato.sas.generic.model.song;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.SparseArray;

import com.talvato.sas.generic.model.Instrument;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PlaybackManager implements Runnable
{
    private Context mContext;
    private Song mSong;
    /**
     * Divisor for getInterval. start() sets it and stopPlayback() resets it to the song's tempo.
     */
    private int mTempo;
    /**
     * Column index of the step loop, kept within 0..length-1. The loop thread writes it and
     * getPlaybackPosition reads it without locking.
     */
    private int mPlaybackPosition;
    /**
     * Cache from note id string to raw resource id. A 0 result is cached too, so a missing
     * resource is looked up only once.
     */
    private Map<String, Integer> mNoteIds;
    private ExecutorService mExecutorService;

	private SoundPoolManager mRegularNoteSoundPoolManager;
	private SoundPoolManager mDrumNoteSoundPoolManager;
	private SoundPoolManager mExtendedNoteSoundPoolManager;
	
	/**
	 * Ids routed to the extended pool. poolFor checks this set before isDrum.
	 */
	private Set<String> mExtendedInstrumentIds;
	
	private Future<?> mSoundLoopFuture;
	/**
	 * Volatile because the loop thread reads it without taking the monitor that start and
	 * stopPlayback hold.
	 */
	private volatile boolean isPlaying;

	public interface IBulkLoadCallback {
	    void onBulkLoadCompleted();
	}

	private Handler mBulkLoadHandler;
	/**
	 * Non-null exactly while a bulk load is pending; isBulkLoading tests only this field.
	 */
	private volatile IBulkLoadCallback mBulkLoadCallback;
    /**
     * Resource ids not yet reported loaded. Entries are removed on the handler thread.
     */
    private Set<Integer> mBulkLoadingSounds;

	PlaybackManager ( Context context, Song song ) {
	    mContext = context;
		mSong = song;
		mTempo = song.getTempo();
		mPlaybackPosition = 0;
		mNoteIds = new HashMap<String, Integer>();
		// One thread for playback and one for possible 
		// bulk sound load
		mExecutorService = Executors.newFixedThreadPool(2);
		
		// For a 16-row song with 3 drum rows, the regular pool gets 13 (15 - 3 + 1), the drum pool
		// 3 and the extended pool 3.
		mRegularNoteSoundPoolManager = new SoundPoolManager( mContext, mSong.getDrumAreaStartY() ); 
		mDrumNoteSoundPoolManager = new SoundPoolManager( mContext, mSong.getMaxDrumRowCount() );
		mExtendedNoteSoundPoolManager = new SoundPoolManager( mContext, 3 );
		
		mExtendedInstrumentIds = new HashSet<String>();
		mExtendedInstrumentIds.add( Instrument.CRASH_CYMBALL.getDescription().getId() );
    	mExtendedInstrumentIds.add( Instrument.GONG.getDescription().getId() );
    	mExtendedInstrumentIds.add( Instrument.RAIN_STICK.getDescription().getId() );
	}

	/**
	 * Loops until isPlaying is cleared or the interrupt from cancel(true) or shutdownNow() arrives,
	 * so a stopped loop ends even when start() sets the flag again before it wakes.
	 */
	public void run()
	{
		while ( isPlaying )
		{
			// The column plays before the sleep, so the start column sounds at once.
			playColumn( mPlaybackPosition );
			
			try
			{
				// If the sleep is interrupted, the loop ends before the increment, so the position
				// stays on the column just played.
				Thread.sleep( getInterval( mPlaybackPosition ) );
				mPlaybackPosition++;
				
				// Wraps at the song end: with 2 measures of 16, column 31 is followed by column 0.
				if ( mPlaybackPosition > mSong.getLength() - 1 )
				{
					mPlaybackPosition = 0;
				}
			}
			catch ( InterruptedException e )
			{
				return;
			}			
		}
	}
	
	public synchronized boolean isBulkLoading() {
	    return mBulkLoadCallback != null;
	}
	
	public int getPlaybackPosition()
	{
		return mPlaybackPosition;
	}
	
	public int loadNote( TemplateDescription template, InstrumentDescription instrument, int x, int y )
	{
		// Resolves the cell's resource id and asks the instrument's pool to load it, returning
		// that pool's result.
		return poolFor( instrument ).loadNote( getResourceId( generateNoteId( template, instrument, x, y ) ) );	
	}

	/**
	 * Returns true once the load is queued, not when it finishes; completion is reported only
	 * through the callback. If doBulkLoad throws InterruptedException, finishBulkLoading still
	 * runs, so the callback fires and the pending state clears.
	 */
	public boolean bulkLoad( final IBulkLoadCallback callback ) {
	    if ( isPlaying ) {
	        throw new IllegalStateException();
	    } else if ( isBulkLoading() ) {
	        return false;
	    }
	    
	    // The callback is set before queuing, so isBulkLoading is already true when this method
	    // returns.
	    mBulkLoadCallback = callback;
	    mExecutorService.execute( new Runnable() {
            @Override
            public void run() {
                try {
                    doBulkLoad();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    finishBulkLoading();
                }
            }
        });
	    return true;
	}
	
	/**
	 * A call made while already playing is ignored, leaving the current position and tempo
	 * unchanged.
	 */
	public synchronized void start( int playbackPosition, int tempo )
	{
		if ( isBulkLoading() ) {
		    throw new IllegalStateException ();
		}
		if( isPlaying() )
		{
			return;
		}
		
		mPlaybackPosition = playbackPosition;
		mTempo = tempo;
		
		// The flag is set before submit so the loop's first check sees true.
		isPlaying = true;
		mSoundLoopFuture = mExecutorService.submit( this );
	}
	
	public synchronized void stopPlayback()
	{
		if ( ! isPlaying() )
		{
			return;
		}

	isPlaying = false;
	mTempo = mSong.getTempo();
	
	// Interrupting the future wakes a loop that is sleeping, so it stops now rather than after its
	// interval.
	mSoundLoopFuture.cancel( true );
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void releaseResources()
	{
		isPlaying = false;
		// Interrupts the loop and any bulk-load task. Tasks submitted after this are rejected, so
		// the manager cannot be started again.
		mExecutorService.shutdownNow();
		// A bulk load still waiting ends here: the released pools report no more loads.
		if ( mBulkLoadHandler != null ) {
		    mBulkLoadHandler.getLooper().quit();
		}
		mBulkLoadCallback = null;
		
		mRegularNoteSoundPoolManager.releaseResources();
		mRegularNoteSoundPoolManager = null;

		mDrumNoteSoundPoolManager.releaseResources();
		mDrumNoteSoundPoolManager = null;

		mExtendedNoteSoundPoolManager.releaseResources();
		mExtendedNoteSoundPoolManager = null;
	}

	public boolean playColumn( int column )
	{
	    return playColumn ( column, true );
	}

	/**
	 * Forward plays the notes stored at this column, which are the notes starting there. Backward
	 * plays the notes whose last covered column is this one. Returns false during a bulk load or
	 * when no note applies.
	 */
	public boolean playColumn( int column, boolean forward )
	{
		if ( isBulkLoading() ) {
		    return false;
		}
		
		SparseArray<Note> columnNotes = null;

        SparseArray<SparseArray<Note>> notes = mSong.getNotes();
		if ( forward ) {
			columnNotes = notes.get( column );
		} else {
			columnNotes = getBackwardsColumn( notes, column );
		}
		
		if ( columnNotes == null )
		{
			return false;
		}

		List<TemplateDescription> measures = mSong.getMeasures();
        // Picks the measure by column and clamps to the last one: column 40 with 2 measures gives
        // 40 / 16 = 2, clamped to 1.
        TemplateDescription measure = measures.get( Math.min( measures.size() - 1, column / mSong.getMeasureLength() ) );

		for( int i = 0; i < columnNotes.size(); i++ )
		{
			int y = columnNotes.keyAt( i );
			Note note = columnNotes.valueAt( i );
			playNote( measure, column, y, note );
		}
		
		return true;
	}

	public synchronized boolean playNote( TemplateDescription template, int x, int y, Note note )
	{
	    if ( isBulkLoading() ) {
	        return false;
	    }
	    
		InstrumentDescription instrument = note.getInstrument();
		SoundPoolManager manager = poolFor( instrument );
		String noteId = generateNoteId( template, instrument, x, y );
		// Drums play with duration 0. A note lasting 2 columns at tempo 120 without swing gets 250
		// * 2 = 500 ms.
		long duration = instrument.isDrum() ? 0 : calculateDuration( note, x );
		manager.play( getResourceId( noteId ), instrument.getVolume(), duration );
		return true;
	}
	
	/**
	 * Drums use the bare instrument id. Other instruments append "_" and the lowercase tone that
	 * the template gives for the cell, so id x with tone Ab yields "x_ab". If the template has no
	 * tone there, the bare id is used.
	 */
	public String generateNoteId( TemplateDescription template, InstrumentDescription instrument, int x, int y )
	{
		if ( instrument.isDrum() )
		{
			return instrument.getId();
		}
		
		StringBuffer buffer = new StringBuffer();
		String tone = template.getTone( new Position( x, y ) );
		if ( tone == null ) {
		    return instrument.getId();
		} else {
		    return buffer.append( instrument.getId() ).append( "_" ).append( tone.toLowerCase() ).toString();
		}
	}
	
	/**
	 * Returns milliseconds per column, 30000 / tempo, so tempo 120 gives 250. With swing, even
	 * columns get 40000 / 120 = 333 and odd columns 20000 / 120 = 166, so each pair stays close to
	 * two straight steps.
	 */
	private long getInterval( int position )
	{
		long duration = 30000L;
		
		if ( mSong.getSwing() )
		{
			if ( position % 2 == 0 )
			{
				duration = 40000L;
			}
			else
			{
				duration = 20000L;
			}
		}
		
		return duration / mTempo;
	}
	
	private long calculateDuration( Note note, int position )
	{
		// Uses the interval at the note's starting column only, so under swing a note's length
		// depends on whether it starts on an even or odd column.
		return getInterval( position ) * note.getDuration();
	}
	
	/**
	 * Scans rows 0..maxY for the note covering each cell and keeps it only if it ends on this
	 * column. A note at column 4 lasting 3 covers 4..6 and is returned for column 6. Returns null
	 * when no note ends here, matching what notes.get gives for an empty column.
	 */
	private SparseArray<Note> getBackwardsColumn( SparseArray<SparseArray<Note>> notes, int column )
	{
		SparseArray<Note> backwardsColumnNotes = new SparseArray<Note>();

		for ( int i = 0; i <= mSong.getMaxY(); i++ ) {
		    Position position = new Position( column, i );
		    Pair<Note, Position> notePair = SongEditorUtil.getIntersectingNotePosition( mSong, position );
		    if ( notePair != null ) {
		        int startX = notePair.second.getX();
		        Note note = notePair.first;
		        if ( startX + note.getDuration() - 1 == column ) {
		            backwardsColumnNotes.append( i, note );
		        }
		    }
		}
        
        return backwardsColumnNotes.size() < 1 ? null : backwardsColumnNotes;
	}

	/**
	 * Runs on an executor thread. The pending set is filled before the listeners are attached and
	 * before any load starts, so no completion can find it empty early. Sounds that are already
	 * loaded are posted as completions, so every id leaves the set the same way.
	 */
	private void doBulkLoad() throws InterruptedException {
	    Map<Integer, SoundPoolManager> uniqueSounds = getUniqueSounds();
	    if ( uniqueSounds.isEmpty() ) {
            finishBulkLoading();
	        return;
	    }
	    
	    HandlerThread handlerThread = new HandlerThread( "com.talvato.sas.generic.HandlerThread", 0 );
	    handlerThread.start();
	    mBulkLoadHandler = new Handler( handlerThread.getLooper() );
	    
	    mBulkLoadingSounds = new HashSet<Integer>();
	    mBulkLoadingSounds.addAll( uniqueSounds.keySet() );
	    
	    SoundPoolManager.ILoadCompletedListener listener = new SoundPoolManager.ILoadCompletedListener() {
            @Override
            public void onLoadCompleted( int soundId ) {
                putToQueue ( soundId );
            }
        };
	    
        mRegularNoteSoundPoolManager.setListener( listener );
        mDrumNoteSoundPoolManager.setListener( listener );
        mExtendedNoteSoundPoolManager.setListener( listener );
        
	    for ( Map.Entry<Integer, SoundPoolManager> entry : uniqueSounds.entrySet() ) {
            SoundPoolManager soundPool = entry.getValue();
            Integer soundId = entry.getKey();
            if( ! soundPool.isLoaded( soundId.intValue() ) ) {
                soundPool.loadNote( soundId.intValue() );
            } else {
                putToQueue ( soundId.intValue() );
            }
	        
	    }
	}
	
	
	/**
	 * Posting to the handler thread serialises every removal from the pending set, whichever
	 * thread reported the load.
	 */
	private void putToQueue( final int soundId ) {
	    mBulkLoadHandler.post( new Runnable() {
            @Override
            public void run() {
                onBulkLoadedSound( soundId );
            }
        });
    }

    private void onBulkLoadedSound( int soundId ) {
        
        // Drops completions that arrive after the load finished or the manager was released. A
        // repeated id makes remove a no-op.
        if ( ! isBulkLoading() ) {
            return;
        }
        mBulkLoadingSounds.remove( soundId );
        if ( mBulkLoadingSounds.isEmpty() ) {
            finishBulkLoading();
        }
    }

    /**
     * The callback is cleared last, so isBulkLoading stays true until onBulkLoadCompleted returns
     * and the listeners are detached.
     */
    private void finishBulkLoading() {
        if ( mBulkLoadHandler != null ) {
            mBulkLoadHandler.getLooper().quit();
        }
        mBulkLoadCallback.onBulkLoadCompleted();
        mRegularNoteSoundPoolManager.setListener( null );
        mDrumNoteSoundPoolManager.setListener( null );
        mExtendedNoteSoundPoolManager.setListener( null );
        
	    mBulkLoadCallback = null;
    }

    /**
     * Maps each distinct non-zero resource id in the stored notes to its pool. The first pool
     * found for an id is kept. Id 0, which getIdentifier returns for an unknown name, is skipped.
     */
    private Map<Integer, SoundPoolManager> getUniqueSounds() {
        
        Map<Integer,SoundPoolManager> poolManagers = new HashMap<Integer, SoundPoolManager>();
        SparseArray<SparseArray<Note>> notes = mSong.getNotes();
        for ( int i = 0; i < notes.size(); i++ ) {
            
            SparseArray<Note> columnNotes = notes.valueAt( i );
            if ( columnNotes == null ) {
                continue;
            }
            int columnPosition = notes.keyAt( i );
            TemplateDescription measure = mSong.getMeasureAt( columnPosition );
            
            for ( int j = 0; j < columnNotes.size(); j++ ) {

                Note note = columnNotes.valueAt( j );
                InstrumentDescription instrument = note.getInstrument();
                
                String noteId = generateNoteId (  measure, instrument, columnPosition, columnNotes.keyAt( j ) );
                
                int soundResourceId = getResourceId ( noteId );
                if ( soundResourceId != 0 && ! poolManagers.containsKey( soundResourceId ) ) {
                    poolManagers.put( soundResourceId, poolFor ( instrument ) );
                }                
            }
        }
        
        return poolManagers;
    }

    private int getResourceId( String noteId )
    {
        Integer resourceId = mNoteIds.get( noteId );
        if ( resourceId == null )
        {
            resourceId = mContext.getResources().getIdentifier( noteId, "raw", mContext.getPackageName() );
            mNoteIds.put( noteId, resourceId );
        }
        return resourceId;
    }
    
    /**
     * The extended set is checked first, so an instrument in it goes to the extended pool even if
     * it is a drum.
     */
    private SoundPoolManager poolFor( InstrumentDescription instrument ) {
        if ( mExtendedInstrumentIds.contains( instrument.getId() ) )
        {
        	return mExtendedNoteSoundPoolManager;
        }
        if ( instrument.isDrum() )
        {
            return mDrumNoteSoundPoolManager;
        }
        return mRegularNoteSoundPoolManager;
    }
}
