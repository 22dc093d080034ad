/*
 * Accepts a completion only for the entry whose index equals a counter that starts at 0 and rises
 * by one each time the base manager accepts a completion.
 */
package com.talvato.sas.kids.tutorial;

import android.widget.RelativeLayout;

/**Manager which requires completion in numerical order
 */
public class StrictOrderTutorialManager extends TutorialManager
{
	private int nextIndex = 0;
	
	public StrictOrderTutorialManager(String key, RelativeLayout parentLayout, TutorialCallback callback)
	{
		super(key, parentLayout, callback);
	}
	
	@Override
	public boolean onEntryComplete(int index, boolean nextEntry)
	{
		if (index != nextIndex)
		{
			return false;
		}
		
		boolean ret = super.onEntryComplete(index, nextEntry);
		
		if (ret)
		{
			nextIndex++;
		}
		
		return ret;
	}
}
