/*
 * Composing screen for grooves opened from the groove list: it turns the metronome off, marks a
 * freshly loaded groove as edited with its title cleared, and skips the tutorial.
 */
package com.talvato.sas.kids;

import com.talvato.sas.generic.model.song.SongData;

public class GrooveComposingActivity extends ComposingActivity
{
    @Override
    protected boolean isMetronomeEnabled()
    {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.talvato.sas.kids.ComposingActivity#initEditor(com.talvato.sas.generic.model.song.SongData)
     */
    @Override
    protected void initEditor(SongData data) 
    {
        super.initEditor(data);
        
        markEdited();
        mSongEditor.setTitle(null);
    }
    
    @Override
    protected void initTutorial()
    {
        // Tutorial not used for grooves.
        return;
    }
}
