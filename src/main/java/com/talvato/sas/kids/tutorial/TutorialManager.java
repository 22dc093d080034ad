package com.talvato.sas.kids.tutorial;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvato.sas.kids.Settings;

import java.util.HashSet;
import java.util.Set;

/**Basic manager to track how many times an action has been completed. 
 */
public class TutorialManager
{
	/**
	 * Array order defines which entry follows which.
	 */
	private TutorialEntry[] mEntries;
	
	//Requires unique hashCode method for tutorial entries
	private Set<TutorialEntry> mCompletedEntries;
	private Set<TutorialEntry> mSkippedEntries;
	/**
	 * Indices of entries whose sticker is currently shown.
	 */
	private Set<Integer> mActiveEntries;
	
	private TutorialCallback mCallback;
	private RelativeLayout mParentLayout;
	private String mKey;
	
	public TutorialManager(String key, RelativeLayout parentLayout, TutorialCallback callback)
	{
		mKey = key;
		mParentLayout = parentLayout;
		mCallback = callback;
		
		mCompletedEntries = new HashSet<TutorialEntry>();
		mActiveEntries = new HashSet<Integer>();
		mSkippedEntries = new HashSet<TutorialEntry>();
	}
	
	/**
	 * Shows only the first entry; later ones appear as earlier ones complete.
	 */
	public void activate(TutorialEntry[] entries)
	{
		mEntries = entries;
		
		activateEntry(0);
	}
	
	public boolean onEntryComplete(int entryIndex)
	{
		return onEntryComplete(entryIndex, true);
	}
	
	public boolean onEntryComplete(int entryIndex, boolean progress)
	{
		// Out-of-range or already completed entries are ignored and return false, so repeated
		// completes or skips do nothing.
		if ((entryIndex < 0) || (entryIndex >= mEntries.length))
		{
			return false;
		}
		else if (mCompletedEntries.contains(mEntries[entryIndex]))
		{
			return false;
		}
		
		//Clean up visual effects
		mEntries[entryIndex].deactivate();
		
		// Order: hide the sticker, record completion, then report whether it was still shown.
		mCompletedEntries.add(mEntries[entryIndex]);
		
		//Track active entries and executed callbacks
		boolean wasActive = mActiveEntries.remove(entryIndex);
		mCallback.onEntryComplete(wasActive);
		
		// Once every entry is done the key is stored as true, which makes
		// TutorialFactory.isTutorialEnabled return false for it.
		if (isComplete())
		{
			SharedPreferences.Editor editor = Settings.getEditorPreferences(mParentLayout.getContext()).edit();
			editor.putBoolean(mKey, true);
			editor.commit();
			
			if (mCallback != null)
			{
				mCallback.onComplete();
			}
		}
		else if (progress)
		{
			//Covenience for activating subsequent tutorials. A non-progressive callback should be a way to just complete the tutorial but not assume the next one is active.
			activateNextEntry(entryIndex);
		}
		return true;
	}
	
	/**If every entry has been completed
	 */
	public boolean isComplete()
	{
		return mCompletedEntries.size() >= mEntries.length;
	}
	
	/**
	 * Returns the live set held by this manager.
	 */
	public Set<TutorialEntry> getCompletedEntries()
	{
		return mCompletedEntries;
	}
	
	public Set<TutorialEntry> getSkippedEntries()
	{
		return mSkippedEntries;
	}
	
	public Set<Integer> getActiveEntries()
	{
		return mActiveEntries;
	}
	
	/**See if a tutorial has a enabled entry after the given index.
	 * @return -1 if no remaining entries, otherwise the index of the next entry.
	 */
	public int getNextEntryIndex(int index)
	{
		// Looks only after index; uncompleted earlier entries are not revisited.
		for (int i = index + 1; i < mEntries.length; i++)
		{
			if (!mCompletedEntries.contains(mEntries[i]))
				return i;
		}
		return -1;
	}
	
	public void activateNextEntry(int lastCompletedIndex)
	{
		int nextEntryIndex = getNextEntryIndex(lastCompletedIndex);
		if (nextEntryIndex >= 0)
		{
			activateEntry(nextEntryIndex);
		}
	}
	
	/**Shows the sticker and adds a click listener to not wait until completetion.
	 */
	private void activateEntry(final int index)
	{
		// Stops a second sticker from being shown for the same index.
		if (mActiveEntries.contains(index))
		{
			return;
		}
		
		ViewGroup sticker = mEntries[index].activate(mParentLayout);
		mActiveEntries.add(index);
		sticker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Recorded as skipped even if the entry was already completed.
				mSkippedEntries.add(mEntries[index]);
				//Trigger callback entry is completete, in case it hasn't exectued yet.
				//Skipping tutorial doesn't progress the tutorial automatically
				onEntryComplete(index, false);
				
				//Only show next tutorial if the callback agrees
				boolean nextEntry = mCallback.onSkip(mEntries[index]);
				// The callback is asked even when onEntryComplete ignored the click.
				if (nextEntry)
					activateNextEntry(index);
			}
		});
	}
	
	public static interface TutorialCallback
	{
		/**Executed when the final tutorial entry is completed.
		 */
		void onComplete();
		
		/**Executed when a tutorial is completed
		 * @param wasActive If the entry was visible
		 */
		void onEntryComplete(boolean wasActive);
		
		/**Executed when a tutorial entry was clicked to complete it.
		 * @return true if the next tutorial should be shown. False if tutorial progression should stop.
		 */
		boolean onSkip(TutorialEntry entry);
	}
}
