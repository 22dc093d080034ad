/*
 * Base screen for a scrollable list of songs. It inflates a shared layout and, each time the
 * screen resumes, loads entries through the subclass's getListData on a background task, sorts
 * them and shows them through an ArrayAdapter backed by mSongs. Each row's look comes from the
 * song's first template code, which getGraphics maps to a background and thumbnail pair, and
 * subclasses extend populateItemView to add row content. Tapping a row opens the composing screen
 * chosen by getSelectedItemActivityClass, with that song as an extra. A sound pool is created in
 * onStart, plays an opening sound there, and is released in onStop.
 */
package com.talvato.sas.kids;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongTranslator;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.generic.view.ViewUtil;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GenericSongListActivity extends GenericActivity
{    
    /**
     * Built in initViews over the mSongs list itself, so changes to mSongs appear only after
     * notifyDataSetChanged is called.
     */
    protected ArrayAdapter<SongData> mSongListAdapter;
    /**
     * Backing list for both the adapter and getView; it is refilled in place and never reassigned
     * after onCreate, because the adapter keeps this reference.
     */
    protected List<SongData> mSongs;
    
    /**
     * Recreated in every onStart and released in every onStop, so each visible period of the
     * screen gets its own pool.
     */
    private SoundPoolManager mSoundPoolManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
            
        setContentView(R.layout.activity_song_list);
        
        ImageView titleView = (ImageView)findViewById(R.id.view_title);        
        titleView.setImageDrawable(getResources().getDrawable(getTitleDrawableId()));
        mLayoutTuner.adjustView(titleView, getTitleDrawableId());  
        
        mSongs = new ArrayList<SongData>();
        mSoundPoolManager = new SoundPoolManager(this);
        
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {
                finish();
            }
        });
        
        // initViews must run after mSongs exists, because the adapter is built over that list;
        // adjustLayout follows once the views are in place.
        initViews();
        
        adjustLayout();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        mSoundPoolManager = new SoundPoolManager(this);
        mSoundPoolManager.play(R.raw.open);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        mSoundPoolManager.releaseResources();
        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Reloads the list every time the screen comes to the front, including after returning
        // from the composing screen.
        new UpdateSongListTask(this).execute();
    }
    
    /**
     * Runs getListData in the background and hands the sorted result to the UI thread; the Boolean
     * result selects the error path or the success path.
     */
    private class UpdateSongListTask extends ProgressDialogAsyncTask<Boolean>
    {
        // Filled off the main thread. mSongs, which the list view reads, changes only in
        // onPostExecute.
        private List<SongData> mLoadedSongs = new ArrayList<SongData>();
        
        public UpdateSongListTask(Context context) 
        {
            super(context);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) 
        {
            try
            {
                // When getListData throws, addAll is never reached, so mLoadedSongs stays empty.
                mLoadedSongs.addAll(getListData());
            }
            catch(Exception e)
            {
                e.printStackTrace();                
                // Returning false makes onPostExecute show the error alert over the emptied list
                // instead of the success handling.
                return false;
            }
            
            // Sorts by SongData's natural ordering, so the order the data source returns does not
            // matter.
            Collections.sort(mLoadedSongs);
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) 
        {            
            super.onPostExecute(success);
            // The list is cleared before it is refilled, so a failed load leaves it empty rather
            // than showing old entries.
            mSongs.clear();
            mSongs.addAll(mLoadedSongs);
            
            if(!success)
            {                    
                mSongListAdapter.notifyDataSetChanged();
                ViewUtil.showAlert(getContext(),getString(R.string.update_song_list_error));
            }
            else
            {
                onSongListUpdateSuccessful();
            }
        }
    }
    
    protected SoundPoolManager getSoundManager()
    {
        return mSoundPoolManager;
    }
    
    protected SongData getSelectedData(int selectionIndex)
    {
        return mSongListAdapter.getItem(selectionIndex);
    }
    
    /**
     * Hook for subclasses. The new data is already in mSongs, but the list view is redrawn only if
     * overrides call through or notify the adapter themselves.
     */
    protected void onSongListUpdateSuccessful()
    {
        mSongListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Fills a row that may be new or recycled, so every call must overwrite whatever a previous
     * song left. When graphics is null, only the name is set, in the text view found by the second
     * id from getItemLayoutIds.
     */
    protected void populateItemView(final View itemView, ListItemGraphics graphics, final SongData data)
    {
        if(graphics != null)
        {
            ImageView backgroundImageView = (ImageView)itemView.findViewById(R.id.image_list_item_background);
            backgroundImageView.setImageDrawable(getResources().getDrawable(graphics.backgroundId));
            mLayoutTuner.adjustView(backgroundImageView, graphics.backgroundId);
        }
                
        TextView nameTextView = (TextView)itemView.findViewById(getItemLayoutIds().second);
        nameTextView.setText(data.toString());     
    }
        
    private void initViews()
    {
        final Pair<Integer, Integer> itemLayoutIds = getItemLayoutIds();
        
        mSongListAdapter = new ArrayAdapter<SongData>(this, itemLayoutIds.first, itemLayoutIds.second, mSongs)
        {            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                final SongData data = mSongs.get(position);                
                // Template codes are decoded from the song's stored string, and only the first one
                // picks the row graphics.
                final List<String> templates = SongTranslator.decode(data.templates);
                
                ListItemGraphics graphics = getGraphics(Template.forId(templates.get(0)));
                
                // The font and the slide-in animation are applied only to newly inflated rows;
                // recycled rows keep the font set when they were inflated and get no new
                // animation.
                if(convertView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(getItemLayoutIds().first, parent, false);
                    TextView nameTextView = (TextView)convertView.findViewById(getItemLayoutIds().second);
                    nameTextView.setText(data.toString());
                    nameTextView.setTypeface(UIUtil.getCustomFont(GenericSongListActivity.this));
                    
                    populateItemView(convertView, graphics, data);
                    
                    // Animate
                    Animation anim = AnimationUtils.makeInAnimation(GenericSongListActivity.this, false);
                    // Each row is delayed by 150 ms per position, so row 0 starts at once and row
                    // 4 after 600 ms, which staggers the entrance.
                    anim.setStartOffset(position * 150);
                    convertView.setAnimation(anim);
                }
                else
                {
                    // Recycled views still need populateItemView, because they hold another song's
                    // name and images.
                    populateItemView(convertView, graphics, data);
                }                
                
                return convertView;
            }
        };        
        
        final ListView songList = (ListView)findViewById(R.id.list_songs);
        songList.setAdapter(mSongListAdapter);
        
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                SongData selectedData = getSelectedData(position);
                
                // The target class comes from the subclass hook, and the chosen song is passed to
                // it under ComposingActivity.DATA_EXTRA.
                Intent showSongIntent = new Intent(GenericSongListActivity.this, getSelectedItemActivityClass());
                showSongIntent.putExtra(ComposingActivity.DATA_EXTRA, selectedData);
        
                GenericSongListActivity.this.startActivity(showSongIntent);
            }
        });
    }
    
    protected Class<? extends ComposingActivity> getSelectedItemActivityClass()
    {
        return ComposingActivity.class;
    }
    
    /**
     * The first value is the layout resource for one row; the second is the id of the TextView
     * inside it that shows the song name.
     */
    protected abstract Pair<Integer, Integer> getItemLayoutIds();
    
    /**
     * Called on a background thread by UpdateSongListTask; any exception it throws is shown to the
     * user as a list update error.
     */
    protected abstract List<SongData> getListData() throws Exception;
    
    protected int getTitleDrawableId()
    {
        return R.drawable.element_song_list_title;
    }
    
    /**
     * Called at the end of onCreate, after initViews; overrides keep the title and back-button
     * adjustments only if they call through.
     */
    protected void adjustLayout()
    {
        mLayoutTuner.adjustImageView(R.id.view_title, getTitleDrawableId());  
        mLayoutTuner.adjustImageView(R.id.button_back, R.drawable.button_back);
    }
    
    /**
     * A null template from Template.forId falls back to the desert graphics, and any enum value
     * not listed here gets the underground pair.
     */
    private ListItemGraphics getGraphics(Template template)
    {        
        if(template == null)
        {
            return new ListItemGraphics(R.drawable.list_item_paper1, R.drawable.list_item_desert);
        }
        
        switch(template)
        {
            case DESERT:
                return new ListItemGraphics(R.drawable.list_item_paper1, R.drawable.list_item_desert);  
                
            case MOUNTAIN:
                return new ListItemGraphics(R.drawable.list_item_paper1, R.drawable.list_item_mountain);  
                
            case FOREST:
                return new ListItemGraphics(R.drawable.list_item_paper2, R.drawable.list_item_forest);
                
            case JUNGLE:
                return new ListItemGraphics(R.drawable.list_item_paper2, R.drawable.list_item_jungle);
                
            case ISLAND:
                return new ListItemGraphics(R.drawable.list_item_paper3, R.drawable.list_item_island);
                
            case SPACE:                
                return new ListItemGraphics(R.drawable.list_item_paper3, R.drawable.list_item_space);
                
            case SEA:
                return new ListItemGraphics(R.drawable.list_item_paper4, R.drawable.list_item_sea);
                
            default:
                return new ListItemGraphics(R.drawable.list_item_paper4, R.drawable.list_item_underground);              
        }
    }
    
    /**
     * Pair of drawable ids for one row: backgroundId is drawn by populateItemView here, and
     * thumbId is used by subclasses that show a thumbnail.
     */
    class ListItemGraphics
    {
        public final int backgroundId;
        public final int thumbId;
        
        ListItemGraphics(int backgroundId, int thumbId)
        {
            this.backgroundId = backgroundId;
            this.thumbId = thumbId;
        }
    }
}
