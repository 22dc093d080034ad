/*
 * Stores songs in one SQLite table keyed by title, converting between SongEditor objects and
 * column values through a SongTranslator. On writes the translator returns an Object array: slots
 * 0 to 4 hold song code, template code, author, swing and tempo, and slot 5 holds the update key.
 * Reads hand the translator the same fields back in that order, with swing turned into a boolean.
 * Inserts and updates stamp the row with the current time in seconds.
 */
package com.talvato.sas.generic.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SongTranslator;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "songManager";
	private static final String TABLE_SONGS = "savedSongs";
	
	/**
	 * The column named song_id holds the song title and is the primary key, so two songs with the
	 * same title cannot both be stored.
	 */
	private static final String KEY_TITLE = "song_id";
	private static final String KEY_AUTHOR = "author";
	private static final String KEY_SONGCODE = "songCode";
	private static final String KEY_TEMPLATECODE = "templateCode";
	private static final String KEY_SWING = "swing";
	private static final String KEY_TEMPO = "tempo";
	private static final String KEY_LENGTH = "length";
	private static final String KEY_DATE = "date";
	
	/**
	 * This column order is also the order SELECT * returns, and editorFromCursor's indices depend
	 * on it: title 0, author 1, song code 2, template code 3, tempo 4, length 5, swing 6, date 7.
	 */
	private static final String TABLE_SPECS = "("  
	        + KEY_TITLE + " TEXT PRIMARY KEY,"  
	        + KEY_AUTHOR + " TEXT,"  
	        + KEY_SONGCODE + " TEXT,"
	        + KEY_TEMPLATECODE + " TEXT,"
	        + KEY_TEMPO + " INTEGER,"
	        + KEY_LENGTH + " INTEGER,"
	        + KEY_SWING + " INTEGER," //use 0 for false, 1 for true
	        + KEY_DATE + " INTEGER" 
	        + ")";
	
	private SongTranslator mTranslator;

	public DatabaseHandler(Context context, SongTranslator myTranslator) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mTranslator = myTranslator;
	}
	
	// Creating Tables  
    @Override  
    public void onCreate(SQLiteDatabase db) {  
        String CREATE_SONG_TABLE = "CREATE TABLE " + TABLE_SONGS + TABLE_SPECS;  
        db.execSQL(CREATE_SONG_TABLE);  
    }  
  
    // Upgrading database  
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
        // Drop older table if existed  
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);  
        // Dropping the table discards every saved song on any version change.
        onCreate(db);  
    }
    
    public long addSong(SongEditor song) {  
        
    	SQLiteDatabase db = this.getWritableDatabase(); 
    	// Guards the insert against a missing table and does nothing when the table exists.
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SONGS + TABLE_SPECS);
    	
    	Object[] record = mTranslator.translate(song);
    	
    	ContentValues values = new ContentValues();  
    	values.put(KEY_SONGCODE, (String)record[0]); 
    	values.put(KEY_TEMPLATECODE, (String)record[1]);
    	values.put(KEY_AUTHOR, (String)record[2]); 
        values.put(KEY_TITLE, song.getTitle());
        values.put(KEY_SWING, (Integer)record[3]);
        values.put(KEY_TEMPO, (Integer)record[4]);
        values.put(KEY_LENGTH, song.getLength());
        values.put(KEY_DATE, getTimestamp());
      
    
    	// insert returns the new row id, or -1 when it fails, for example when a song with this
    	// title is already stored.
    	long id = db.insert(TABLE_SONGS, null, values); 
    	db.close(); // Closing database connection
    	return id;
    }
    
    public SongEditor getSong(int songId){
    	SQLiteDatabase db = this.getReadableDatabase();
    	// Matches rows whose title equals the decimal text of songId, so 7 matches a title of
    	// exactly "7". Projected columns 0 to 6 are song code, template code, author, title,
    	// swing, tempo and date.
    	Cursor cursor = db.query(TABLE_SONGS, new String[] { KEY_SONGCODE, KEY_TEMPLATECODE, KEY_AUTHOR, KEY_TITLE, KEY_SWING, KEY_TEMPO, KEY_DATE}, KEY_TITLE + "=?",
                new String[] { String.valueOf(songId) }, null, null, null, null);
        // No song has this title: there is nothing to read.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }
        SongEditor song = mTranslator.translate(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), fromInt(cursor.getInt(4)), cursor.getInt(5), cursor.getLong(6));
        // With no underscore, indexOf gives -1 and the substring starts at 0, so "7" stays "7"
        // while "3_Blues" becomes "Blues".
        song.setTitle(cursor.getString(3).substring(cursor.getString(3).indexOf("_") + 1));// keep the part after the first underscore
        cursor.close();
        db.close(); // Closing database connection 
        return song;
    }
    
    private SongEditor editorFromCursor(Cursor cursor) {
        
        // Indices follow the SELECT * order of TABLE_SPECS, reordered into the translator's order:
        // song code, template code, author, title, swing, tempo, date. The length column (5) is
        // not read.
        SongEditor song = mTranslator.translate(cursor.getString(2), cursor.getString(3), cursor.getString(1), cursor.getString(0), fromInt(cursor.getInt(6)), cursor.getInt(4), cursor.getLong(7));
        // Splits at the first underscore only, so "a_b_c" gives "b_c".
        if(cursor.getString(0).contains("_"))
        	song.setTitle(cursor.getString(0).split("_", 2)[1]);// keep the part after the first underscore
        	else
        		song.setTitle(cursor.getString(0));
        return song;
    	
    }
    
    private SongData dataFromCursor(Cursor cursor){
    	 // Indices follow the projection used by getAllSongData and are passed to SongData in that
    	 // order.
    	 return new SongData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), fromInt(cursor.getInt(4)), cursor.getInt(5), cursor.getLong(6));
    }
    
  //Gets all songs as SongEditor objects
    public List<SongEditor> getAllSongs() {  
        List<SongEditor> songList = new ArrayList<SongEditor>();
        SQLiteDatabase db = this.getReadableDatabase();  
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_SONGS, null); // Select All Query  
        // An empty table yields an empty list. Otherwise each row from the first onward is
        // converted until moveToNext fails.
        if (cursor.moveToFirst()) {
        	
        while (true){
        	SongEditor song = editorFromCursor(cursor);
            songList.add(song);
            if(cursor.moveToNext()){
            	
            } else break;
        }}
        else {cursor.close(); return songList;}
        cursor.close();
        db.close(); // Closing database connection
      
       
        return songList;  
    }
    
 // Getting all songs data in SongData's  
    public List<SongData> getAllSongData() {  
        List<SongData> songList = new ArrayList<SongData>();
        SQLiteDatabase db = this.getReadableDatabase();  
        
        Cursor cursor = db.query(TABLE_SONGS, new String[] { KEY_SONGCODE, KEY_TEMPLATECODE, KEY_AUTHOR, KEY_TITLE, KEY_SWING, KEY_TEMPO, KEY_DATE}, null, null, null, null, null, null); // Select All Query  
        if (cursor.moveToFirst()) {
        	
        while (true){
        	SongData song = dataFromCursor(cursor);
            songList.add(song);
            if(cursor.moveToNext()){
            	
            } else break;
        }}
        else {cursor.close(); return songList;}
        cursor.close();
        db.close(); // Closing database connection
      
       
        return songList;  
    }
    
    public int getSongCount() {  
        SQLiteDatabase db = this.getReadableDatabase();  
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SONGS, null);  
        // Counts by running a full query rather than COUNT(*); an empty table gives 0.
        int count = cursor.getCount();
        cursor.close();
        db.close(); 
     
        return count;  
    }
    
 // Updating a Song  
    public int updateSong(SongEditor song) {
        SQLiteDatabase db = this.getWritableDatabase();  
        // record[0], [1], [2] and [5] go through toString, so a null in any of them throws
        // NullPointerException. addSong's casts would store NULL instead.
        Object[] record = mTranslator.translate(song);

        ContentValues values = new ContentValues();  
        values.put(KEY_SONGCODE,record[0].toString());
	    values.put(KEY_TEMPLATECODE, record[1].toString());
	    values.put(KEY_AUTHOR, record[2].toString()); 
	    values.put(KEY_SWING, (Integer) record[3]);
	    values.put(KEY_TEMPO, (Integer) record[4]);
	    values.put(KEY_LENGTH, song.getLength());
	    values.put(KEY_DATE, getTimestamp());
      
	    // updating song record  
	    int i = db.update(TABLE_SONGS, values,  KEY_TITLE + " = ?",  new String []{ record[5].toString()} );
	    db.close();
	    return i;
        
    }  
    
 // Deleting a song  
    public void deleteSong(SongEditor song) {  
        SQLiteDatabase db = this.getWritableDatabase();  
        // Deletes by the editor's current title; finding no matching row is not an error.
        db.delete(TABLE_SONGS, KEY_TITLE + " = ?", new String[] { song.getTitle() });  
        db .close();  
    }
    public void deleteSong(String title) {
    	SQLiteDatabase db = this.getWritableDatabase();  
        db.delete(TABLE_SONGS, KEY_TITLE + " = ?", new String []{ title});
        db.close(); 
    }  
    
    public void create(){
    	// Runs the plain CREATE TABLE, so it throws SQLiteException if the table already exists.
    	// That includes a fresh database, where getWritableDatabase has just called onCreate.
    	onCreate(this.getWritableDatabase());
    }
    
    
    
    
    private long getTimestamp(){
    	// Whole seconds since the epoch, truncated: 1,234,999 ms gives 1,234.
    	return System.currentTimeMillis()/1000;
    }
    
    private boolean fromInt(int i){
    	// Only 1 is true; 0, 2 or -1 all read as false.
    	return i==1;
    }
}
