/*
 * Saves the song being edited and closes the activity on success, with persist choosing among
 * three paths: a rename to the given title, a first save under a generated default title, or an
 * in-place update. Each path runs a song database task, so the work happens off the UI thread
 * behind a progress dialog and the outcome is handled in onPostExecute. A rename onto a taken
 * title opens a dialog offering a suggested free title, replacing the existing song, or
 * cancelling.
 */
package com.talvato.sas.kids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.talvato.sas.generic.model.DatabaseHandler;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.view.ViewUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongPersistanceManager {
	
	/**
	 * Stores the song under a new title; the Boolean result has three states, which onPostExecute
	 * below maps to a rename suggestion, finishing, or an alert.
	 */
	private class SongRenameTask extends SongDatabaseTask<Boolean> {

		private String title;
		private List<SongData> existingSongs;
		
		SongRenameTask(Context context, SongEditor song, String title,
		    List<SongData> existingSongs) {
			super(context, song);
			this.title = title;
			this.existingSongs = existingSongs;
		}
		
		@Override
		protected Boolean performBackgroundAction() throws Exception {
			DatabaseHandler dbHandler = getDatabaseHandler();
			// The first attempt passes null and loads the titles from the database; a retry from
			// the rename dialog reuses the list that dialog was built from.
			if (existingSongs == null){
				existingSongs = dbHandler.getAllSongData();
			}
			// null signals that the title is already taken
			if (isExistingName(existingSongs, title)) {
				return null;
			}
			
			String prevTitle = mSongEditor.getTitle();
			mSongEditor.setTitle(title);
			// The song is added under the new title before the old record is deleted, so if
			// addSong throws, the record under the previous title stays in place.
			dbHandler.addSong(mSongEditor);
			if (prevTitle != null) {
			  dbHandler.deleteSong(prevTitle);
			}
			
			return true;
		}
		
		@Override
		protected Boolean onError(Throwable t) {
			return false;
		}
		
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success == null) {
				suggestRename(title, existingSongs);
			} else if (success) {
				mActivity.finish();
			} else {
				showFailedSaveSongAlert();
			}
		}
	}

	private Activity mActivity;
	private SongEditor mSongEditor;
	/**
	 * Target title for a rename or replace, and the prefix for generated default titles such as
	 * mTitle + " 1".
	 */
	private String mTitle;
	
	public SongPersistanceManager(Activity activity, SongEditor songEditor, String title) {
		mActivity = activity;
		mSongEditor = songEditor;
		mTitle = title;
	}
	
	/**
	 * True saves under mTitle and checks for a clash; false updates the stored song, or, if it has
	 * never had a title, saves it under the next default title.
	 */
	public void persist(boolean rename) {
	  if (rename) {
	    saveTitledSong();
	  } else {
	    if (mSongEditor.getTitle() == null) {
	      saveUntitledSong();
	    } else {
	      updateExistingSong();
	    }
	  }
	}
	
	private void updateExistingSong() {
		new UpdateSongTask(mActivity, mSongEditor) {
      protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
          mActivity.finish();
        } else {
          showFailedSaveSongAlert();
        }
      }
		}.execute();
	}

	
	
	private void saveTitledSong() {
	  new SongRenameTask(mActivity, mSongEditor, mTitle, null).execute();
	}

	
	/**
	 * Exact, case-sensitive match on the title; an empty list yields false.
	 */
	private boolean isExistingName(List<SongData> existingSongs, String title) {
    for (SongData data : existingSongs) {
      if (data.title.equals(title)) {
        return true;
      }
    }
	  return false;
  }


	private void showFailedSaveSongAlert() {
		ViewUtil.showAlert(mActivity, "Failed to save song");
	}
	
	private void suggestRename(String title, final List<SongData> existingSongs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("The song with title " + title + " already exists." +
				"\nPlease consider renaming as suggested below.");
		final EditText titleEdit = new EditText(mActivity);
		// The suggestion appends a space and the first free number, e.g. "Tune" with "Tune 1"
		// stored becomes "Tune 2".
		String suggestedName = getNextAvailableTitle(existingSongs, title + " ");
		titleEdit.setText(suggestedName);
		builder.setView(titleEdit);
		builder.setPositiveButton("Rename", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String title = titleEdit.getText().toString();
				// Starts a fresh rename with the edited text, which can open this dialog again if
				// that title is taken too.
				renameSong(existingSongs, title);
			}
		});
		builder.setNeutralButton("Replace", 
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						replaceSong();
					}
				});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	private void renameSong(List<SongData> existingSongs, String title) {
		new SongRenameTask(mActivity,  mSongEditor, title, existingSongs).execute();
	}

	private void replaceSong() {
		// The current title is kept so its record can be deleted once the update under mTitle has
		// succeeded. There is none to delete for an unsaved song, or when it already is mTitle.
		final String title = mSongEditor.getTitle();
		mSongEditor.setTitle(mTitle);
		new UpdateSongTask(mActivity, mSongEditor) {
		  protected Boolean performBackgroundAction() throws Exception {
		    Boolean result = super.performBackgroundAction();
		    if (result != null && result && title != null && !title.equals(mTitle)) {
		      getDatabaseHandler().deleteSong(title);
		    }
        return true;
      }
      
		  protected void onPostExecute(Boolean success) {
		    super.onPostExecute(success);
		    // A failed update arrives here as false from onError, so the activity stays open.
		    if (success != null && success) {
		      mActivity.finish();
		    }
		  }
		}.execute();
	}


	private String getNextDefaultTitle(List<SongData> existingSongs) {
		return getNextAvailableTitle(existingSongs, mTitle + " ");
	}
	
			
	/**
	 * Existing titles Song 1, Song 2 and Song 4 with prefix "Song " give Song 3: the counter
	 * climbs to 3 and stops at Song 4. Titles without the prefix are skipped; if none match, the
	 * result is the prefix plus 1.
	 */
	private String getNextAvailableTitle(List<SongData> existingSongs, String defaultTitle) {
	  // Sorts the caller's list in place, shorter titles first, so "Song 10" follows "Song 9".
	  // Walking titles in order lets the loop stop at the first gap.
	  Collections.sort(existingSongs, new Comparator<SongData>() {
			public int compare(SongData s1, SongData s2) {
				int byLength = s1.title.length() - s2.title.length();
				return byLength != 0 ? byLength : s1.title.compareTo(s2.title);
			}
		});

				
		int suffix = 1;
		for (SongData existingSong : existingSongs) {
			if (existingSong.title.startsWith(defaultTitle)) {
				String suffixStr = existingSong.title.substring(defaultTitle.length());
				try {
					if (suffix != Integer.parseInt(suffixStr)) {
						break;
					}
				} catch (NumberFormatException e) {
				  e.printStackTrace();
				}
				suffix++;
			}
		}
		
		return defaultTitle + suffix;
	}

  private void saveUntitledSong() {
    // Picks the next default title from all stored songs and inserts the song under it, both on
    // the worker thread with one handler.
    new SongDatabaseTask<Boolean>(mActivity, mSongEditor) {
      protected Boolean performBackgroundAction() throws Exception {
        DatabaseHandler dbHandler = getDatabaseHandler();
        List<SongData> existingSongs = dbHandler.getAllSongData();
        getSong().setTitle(getNextDefaultTitle(existingSongs));
        dbHandler.addSong(getSong());
        return true;
      }

      protected Boolean onError(Throwable t) {
        return false;
      }
      
      protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
          mActivity.finish();
        } else {
          showFailedSaveSongAlert();
        }
      }
    }.execute();
  }
	
}
