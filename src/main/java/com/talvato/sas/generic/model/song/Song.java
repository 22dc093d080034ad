/*
 * Holds a song's measures, authors, tempo, swing flag and a sparse note grid keyed by column and
 * then row, and fronts a PlaybackManager for sound. setupPlayer must run before play, loadNote or
 * getPlaybackPosition; stop works without a player. The grid has 16 rows, the bottom 3 forming the
 * drum area, and each measure spans 16 columns. Songs sort with the most recently edited first.
 */
package com.talvato.sas.generic.model.song;

import android.content.Context;
import android.util.SparseArray;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.TemplateDescription;

import java.util.Collection;
import java.util.List;

public class Song implements Comparable<Song>
{
	private static final int ROW_MAX = 16;
	private static final int ROW_DRUM_MAX = 3;
	private static final int MEASURE_LENGTH = 16;

	private long mTimeLastEdited = 0;

	protected String mTitle;
	protected List<String> mAuthors;
	protected boolean isSwing;
	private boolean isPlaying;

	protected int mTempo;
	protected List<TemplateDescription> mMeasures;
	protected SparseArray<SparseArray<Note>> mNoteMap;

	protected PlaybackManager mPlayer;
	
	private Collection<Throwable> parseErrors;


	public Song ( List<TemplateDescription> measures, List<String> authors ) {
	    mAuthors           = authors;
	    mMeasures          = measures;
	    mNoteMap           = new SparseArray<SparseArray<Note>>();
	    // A new song starts at tempo 120 with an empty grid.
	    mTempo             = 120;
	}
	
	/**
	 * Shares the other song's measure and author lists. Title, swing, tempo and notes are not
	 * copied, so the copy starts at tempo 120 with an empty grid.
	 */
	protected Song ( Song that ) {
	    this ( that.getMeasures(), that.getAuthors() );
	}
	
	public void setupPlayer ( Context context )
	{
	    mPlayer = new PlaybackManager ( context, this );
	}
	
	public void releaseResources() {
	    mPlayer.releaseResources();
	    mPlayer = null;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public boolean getSwing() {
		return isSwing;
	}
	
	public List<String> getAuthors() {
		return mAuthors;
	}
	
	public boolean isPlaying()
	{
		return isPlaying;
	}

	public boolean isEdited ()
	{
	    // A time of 0 means the song was never edited.
	    return mTimeLastEdited != 0;
	}

	public Long getTimeLastEdited() {
	    return mTimeLastEdited;
	}
	
	public void setTimeLastEdited( long lastEdited )
	{
		mTimeLastEdited = lastEdited;
	}

	public int getLength() {
		// Three measures give 48 columns.
		return mMeasures.size() * MEASURE_LENGTH;
	}
	
	public int getMeasureLength() {
	    return MEASURE_LENGTH;
	}

	public int getMaxY() {
		return ROW_MAX - 1;
	}
	
	public int getMaxDrumRowCount() {
	    return ROW_DRUM_MAX;
	}
	
	public int getDrumAreaStartY () {
	    // With 16 rows and 3 drum rows this is 15 - 3 + 1 = 13, so rows 13..15 hold drums.
	    return getMaxY () - getMaxDrumRowCount () + 1;
	}

	public boolean isDrumArea ( Position position ) {
	    int y = position.getY ();
	    return position.getX () >= 0 && y <= getMaxY () && y >= getDrumAreaStartY ();
	}

	public int getTempo() {
	    return mTempo;
	}
	
	public SparseArray<SparseArray<Note>> getNotes()
	{
	    return mNoteMap;
	}
		
	public List<TemplateDescription> getMeasures() {
		return mMeasures;
	}

	public void play( int position ) {
	    play ( position, getTempo() );
	}

	public void play( int position, int tempo )
	{
		// This flag is separate from the player's own isPlaying.
		isPlaying = true;
		mPlayer.start( position, tempo );
	}

	public int getPlaybackPosition()
	{
		return mPlayer.getPlaybackPosition();
	}

	public void stop()
	{
		isPlaying = false;
		if ( mPlayer != null )
		{
			mPlayer.stopPlayback();
		}
	}

	public Note getNote( int x, int y )
	{
		SparseArray<Note> notes = mNoteMap.get( x );
		if ( notes != null )
		{
			return notes.get( y );
		}
		
		return null;
	}

	public TemplateDescription getMeasureAt( int columnPosition ) {
        
	    // Clamps to the last measure, so columns beyond the song reuse it: column 50 of 2 measures
	    // gives measure 1.
	    return mMeasures.get( Math.min( mMeasures.size() - 1, columnPosition / MEASURE_LENGTH ) );
	}

    @Override
    public int compareTo( Song another )
    {
        // Newer edits sort first. With this at 100 and another at 200, the interval 100 > 0
        // returns 1. Mapping the sign avoids casting a long difference to int.
        long interval = another.getTimeLastEdited() - getTimeLastEdited();
        if ( interval == 0 ) return 0;
        return interval > 0 ? 1 : -1;
    }
    
	public PlaybackManager getPlayer() {
		return mPlayer;
	}
	
	protected void loadNote ( TemplateDescription measureTemplate, InstrumentDescription instrument, Position position )
	{
	    // Loading a note needs the player that setupPlayer creates.
	    if ( mPlayer == null ) {
	        throw new IllegalStateException ( "Player is not setup" );
	    }
	    mPlayer.loadNote( measureTemplate, instrument, position.getX(), position.getY() );
	}
	
	public Collection<Throwable> getParseError() {
        return parseErrors;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    protected void setParseErrors( Collection<Throwable> parseErrors ) {
        this.parseErrors = parseErrors;
    }
	
	
}
