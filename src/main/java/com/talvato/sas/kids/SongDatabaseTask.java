/*
 * Wraps one song database operation in a progress-dialog task: subclasses do the work in
 * performBackgroundAction on the worker thread, and a thrown error is printed, reported to
 * analytics and turned into a result by onError, which then reaches onPostExecute like a normal
 * result.
 */
package com.talvato.sas.kids;

import android.content.Context;
import android.util.Pair;

import com.talvato.sas.generic.analytics.Analytics;
import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.kids.model.SongTranslator;

public abstract class SongDatabaseTask<T> extends ProgressDialogAsyncTask<T>  {

	private DatabaseHandler mDatabaseHandler;
	private SongEditor mSongEditor;
	
	public SongDatabaseTask(Context context, SongEditor song) {
		super(context);
		// The handler is created per task and closed in the finally below once the background work
		// ends, whether it returned or threw.
		mDatabaseHandler = new DatabaseHandler(context, new SongTranslator());
		mSongEditor = song;
	}

	@Override
	protected T doInBackground(Void... ignore) {
    try {
      return performBackgroundAction();
    } catch (Throwable t) {
      t.printStackTrace();
      Analytics.reportPersistanceError(Analytics.access(getContext()),
          Pair.create(t, "Failed to perform song database action"));
      return onError(t);
    } finally {
      mDatabaseHandler.close();
    }
	}

	protected DatabaseHandler getDatabaseHandler() {
		return mDatabaseHandler;
	}
	
	protected SongEditor getSong() {
		return mSongEditor;
	}

	protected abstract T performBackgroundAction() throws Exception;

	protected abstract T onError(Throwable t);
}
