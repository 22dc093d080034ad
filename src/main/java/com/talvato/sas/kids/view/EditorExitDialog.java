/*
 * Manages an inflated exit panel for the song editor that offers save, leave without saving and
 * cancel, plus an editable song title. Calls must follow the order create, then attach to a parent
 * layout, then activate and deactivate; activate and deactivate throw IllegalStateException before
 * create. Save logs an analytics event and persists the editor through SongPersistanceManager,
 * passing whether the title differs from the one given at construction. Leave-without-saving logs
 * the event and finishes the activity.
 */
package com.talvato.sas.kids.view;

import android.app.Activity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvato.sas.generic.analytics.Analytics;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.kids.R;
import com.talvato.sas.kids.SongPersistanceManager;
import com.talvato.sas.kids.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

public class EditorExitDialog {

    public interface ITitleChangeCallback {
        void onTitleChanged(String title);
    }
    
    private Activity mActivity;
    private SongEditor mEditor;
    private ViewGroup exitView;
    private TextView mTitleText;
    private ITitleChangeCallback mCallback;
    /**
     * Title passed to the constructor. The persist flag compares the field against this title, not
     * against the one given to activate.
     */
    private String mCurrentTitle;
    private Analytics mAnalytics;
    /**
     * Title given to the latest activate call, used when the field is empty at save time.
     */
    private String mLastTitle;
    
    public EditorExitDialog(Activity activity, SongEditor editor, String currentTitle, Analytics analytics) {
        mActivity = activity;
        mEditor = editor;
        mCurrentTitle = currentTitle;
        mAnalytics = analytics;
    }
    
    public void setCallback(ITitleChangeCallback callback) {
        mCallback = callback;
    }
    
    /**
     * An empty field never counts as changed: with previous title Song, the text Song or an empty
     * field gives false, and Tune gives true.
     */
    public static boolean isTitleChanged(TextView titleText, String prevTitle) {
        final String newTitle = titleText.getText().toString();
        
        return newTitle.length() > 0 && !newTitle.equals(prevTitle);
    }
    
    public void create() {
        // Inflated without a parent, so nothing is shown until attach adds it to a layout.
        exitView = (ViewGroup)LayoutInflater.from(mActivity).inflate(R.layout.dialog_composing_exit, null);
        exitView.setVisibility(View.GONE);
        
        initControls();
    }
    
    public void attach(RelativeLayout parent) {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        parent.addView(exitView, rlp);
    }
    
    public void activate(String title) {
        checkState();
        
        mLastTitle = title;
        mTitleText.setText(mLastTitle); 
        exitView.setVisibility(View.VISIBLE);
    }
    
    public void deactivate() {
        checkState();
        
        exitView.setVisibility(View.GONE);
    }

    /**
     * Returns false before create. isShown also needs every ancestor to be visible, not just this
     * panel.
     */
    public boolean isActive() {
        return exitView != null && exitView.isShown();
    }
    
    private void checkState() {
        if (exitView == null) {
            throw new IllegalStateException("Not created");
        }
    }
    
    private void initControls() {
        // Title text editor
        mTitleText = (TextView) exitView.findViewById(R.id.text_title);
        mTitleText.setTypeface(UIUtil.getCustomFont(mActivity));
        // Titles are capped at 25 characters as they are typed.
        mTitleText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
        mTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed and reported to the callback, even when the
                // text is empty. Other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {       
                    if (mCallback != null) {
                        mCallback.onTitleChanged(v.getText().toString());
                    }
                    
                    return true;
                } 
                return false;
            }
        });
        
        // Save
        exitView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                reportSongExited(true);
                saveChanges(mTitleText.getText().toString());
            }
        });
        // No save
        exitView.findViewById(R.id.button_nosave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSongExited(false);
                mActivity.finish();
            }
        });
        // Cancel
        exitView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the panel directly without going through deactivate, leaving the
                // title text as it is.
                exitView.setVisibility(View.GONE);
            }
        });
    }
    
    private void reportSongExited(Boolean retain) {
    	Map<String, String> properties = new HashMap<String, String>();
    	// Logged under the key Saved with the string true or false.
    	properties.put("Saved", retain.toString());
    	mAnalytics.logEvent("Song_Exited", properties);
    }
    
    private void saveChanges(String title) {
        // An empty field falls back to the title from activate. For example, activate("Song")
        // followed by clearing the field saves the song as Song, with the changed flag false.
        if (title.length() < 1) {
            title = mLastTitle;
        }
        
        new SongPersistanceManager(mActivity, mEditor, title).persist(EditorExitDialog.isTitleChanged(mTitleText, mCurrentTitle));
    }
}
