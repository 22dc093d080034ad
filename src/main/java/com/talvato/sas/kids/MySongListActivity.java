/*
 * Lists the songs saved in the local database and lets the user delete them. Loading reads all
 * song data through a DatabaseHandler that is opened in onCreate and closed in onDestroy. Each row
 * adds a thumbnail from its template graphics and a trash button that asks for confirmation. After
 * confirmation, the song is deleted by title on a background task and removed from the shown list.
 * An empty list shows a sticker that leads to choosing a template.
 */
package com.talvato.sas.kids;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.Event;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.view.ViewUtil;
import com.talvato.sas.kids.model.SongTranslator;
import com.talvato.sas.kids.tutorial.TutorialFactory;

import java.util.List;

public class MySongListActivity extends GenericSongListActivity 
{      
  /**
   * Deletes by title off the main thread. On success, the song is removed from mSongs by equality
   * and the adapter is refreshed; on failure, the list is left as it was.
   */
  private class DeleteSongTask extends ProgressDialogAsyncTask<Boolean> {

    private SongData song;

    public DeleteSongTask(Context context, SongData song) {
      super(context);
      this.song = song;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean success = true;
      try {
        mDatabaseHandler.deleteSong(song.title);
      }
      catch (Exception e) {
        success = false;
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      super.onPostExecute(success);

      if (!success)
      {
        ViewUtil.showAlert(getContext(),getString(R.string.delete_song_error));
      }
      else
      {
        /*
         * Remove the song from the loaded list directly instead of querying again.
         */
        mSongs.remove(song);
        mSongListAdapter.notifyDataSetChanged();
        mAnalytics.logEvent(Event.SONG_DELETED.getName(), null);
      }
    }
  }

  private DatabaseHandler mDatabaseHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before the first load, which starts in onResume after onCreate.
    mDatabaseHandler = new DatabaseHandler(this, new SongTranslator());
  }

  @Override
  protected List<SongData> getListData() throws Exception {
    return mDatabaseHandler.getAllSongData();
  }

  @Override
  protected Pair<Integer, Integer> getItemLayoutIds() {
    return Pair.create(R.layout.item_song_list, R.id.text_name);
  }

  @Override
  protected void onSongListUpdateSuccessful() {
    super.onSongListUpdateSuccessful();

    // The sticker appears only when the load succeeded and found no songs.
    if (!mSongs.isEmpty()) {
      return;
    }
    
    RelativeLayout layout_root = (RelativeLayout)findViewById(R.id.layout_root);
    
    TutorialFactory.showConfirmationSticker(layout_root, R.string.tutorial_songs_empty_message, 
      new View.OnClickListener() {
        @Override
        public void onClick(View v) 
        {
          // Disabling the view stops a second tap from starting the template screen twice before
          // this screen finishes.
          v.setEnabled(false);
          MySongListActivity.this.startActivity(new Intent(MySongListActivity.this, ChooseTemplateActivity.class));
          MySongListActivity.this.finish();
        }
    }, 
    false);
  }

  @Override
  protected void populateItemView(View itemView, ListItemGraphics graphics,
          SongData data) {

    super.populateItemView(itemView, graphics, data);

    ImageView thumbImageView = (ImageView)itemView.findViewById(R.id.image_thumb);
    // graphics is not null here, because getGraphics returns a pair on every path.
    thumbImageView.setImageDrawable(getResources().getDrawable(graphics.thumbId));
    mLayoutTuner.adjustView(thumbImageView, graphics.thumbId);

    ImageView deleteButton = (ImageView)itemView.findViewById(R.id.button_delete);
    mLayoutTuner.adjustImageView(deleteButton, R.drawable.button_trash);
    // The song is carried on the view's tag, so one shared listener can serve every row, including
    // recycled rows that get a new tag on each bind.
    deleteButton.setTag(data);
    deleteButton.setOnClickListener(mDeleteClickListener);
  }

  @Override
  protected void onDestroy() {

    mDatabaseHandler.close();

    super.onDestroy();
  }

  /**
   * Shared by all delete buttons. The confirmation message is filled with the song's title, and
   * the delete sound plays as the task starts rather than when it finishes.
   */
  private View.OnClickListener mDeleteClickListener = 
          new View.OnClickListener() {
    public void onClick(View view) {
      final SongData song = (SongData) view.getTag();    

      new AlertDialog.Builder(MySongListActivity.this)
      .setMessage(String.format
              (MySongListActivity.this.getString(R.string.dialog_delete_song_message)
                      ,song.title))
                      .setPositiveButton( MySongListActivity.this.getString(R.string.dialog_button_yes), 
                              new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { 
                          new DeleteSongTask(MySongListActivity.this,song).execute();
                          MySongListActivity.this.getSoundManager().play(R.raw.delete);
                        }
                      })
                      .setNegativeButton(getString(R.string.dialog_button_no), null).show();
    }
  };
}
