/*
 * Rewrites the stored record of the song in the background, yielding true on success and false
 * after the base class has printed and reported a failure.
 */
package com.talvato.sas.kids;

import android.content.Context;

import com.talvato.sas.generic.model.song.SongEditor;

public class UpdateSongTask extends SongDatabaseTask<Boolean> {

  public UpdateSongTask(Context context, SongEditor song) {
    super(context, song);
  }

  @Override
  protected Boolean performBackgroundAction() throws Exception {
    getDatabaseHandler().updateSong(getSong());
    return true;
  }
  
  @Override
  protected Boolean onError(Throwable t) {
    return false;
  }
  
}
