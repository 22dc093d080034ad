/*
 * Runs the song-composing screen. onCreate reads a SongData from the launch intent's extras, or
 * uses the desert template when there are no extras. SongTranslator turns it into a SongEditor,
 * then the activity builds the instrument categories and views and shows the category menu. The
 * first onResume finishes the layout. If the song has a cipher, the player bulk-loads through
 * mHandler while a background thread moves a progress bar every 100 ms until the load callback
 * sets isBulkLoadComplete; playback then starts at column 0 and the tutorial is offered. The
 * editor and NoteView report edits, gestures and note touches through the two callback interfaces,
 * and the activity turns them into sounds, short status text, analytics events and tutorial
 * progress. mControlViews, the play, erase and home toggle states, and the two tutorial managers
 * are shared by these paths.
 */
package com.talvato.sas.kids;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvato.sas.generic.model.Event;
import com.talvato.sas.generic.model.InstrumentCategory;
import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.generic.model.MeasuresAlteredAction;
import com.talvato.sas.generic.model.Position;
import com.talvato.sas.generic.model.SongStructureAlteredAction;
import com.talvato.sas.generic.model.song.ISongEditEventCallback;
import com.talvato.sas.generic.model.song.Note;
import com.talvato.sas.generic.model.song.PlaybackManager;
import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongEditor;
import com.talvato.sas.generic.model.song.SoundPoolManager;
import com.talvato.sas.generic.view.ViewUtil;
import com.talvato.sas.kids.model.IDrawableItem;
import com.talvato.sas.kids.model.InstrumentCategoryDescription;
import com.talvato.sas.kids.model.InstrumentMenuItem;
import com.talvato.sas.kids.model.SongTranslator;
import com.talvato.sas.kids.model.Template;
import com.talvato.sas.kids.tutorial.BasicTutorialManagerWrapper;
import com.talvato.sas.kids.tutorial.TutorialEntry;
import com.talvato.sas.kids.tutorial.TutorialFactory;
import com.talvato.sas.kids.tutorial.TutorialManager;
import com.talvato.sas.kids.util.UIUtil;
import com.talvato.sas.kids.view.AddMeasureView;
import com.talvato.sas.kids.view.EditorExitDialog;
import com.talvato.sas.kids.view.NoteView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ComposingActivity extends GenericActivity implements ISongEditEventCallback, NoteView.INoteViewCallback {

    /**
     * Key under which the launching intent stores the song as a Serializable extra.
     */
    public static final String DATA_EXTRA = "extra_data";
    /**
     * Project asset class, not the Android one: it supplies the instrument categories and the
     * per-instrument status colours.
     */
    private AssetManager mAssetManager;
    private TextView mStatusView;
    private TextView mTitleView;
    /**
     * The title as shown after initViews, used by onBackPressed and EditorExitDialog to tell
     * whether the user renamed the song.
     */
    private String mCurrentTitle;
    private SongData mSongData;
    protected SongEditor mSongEditor;
    private NoteView mNoteView;
    private Handler mHandler;
    /**
     * The play, erase, add-measure, remove-measure and undo controls, enabled and disabled
     * together by changeDeskControlState; the home button is not in this list, so it stays usable
     * while a song loads.
     */
    private Collection<View> mControlViews;
    private volatile boolean isLayoutComplete;
    /**
     * volatile because the progress thread started in completeLayout polls this flag while the UI
     * thread sets it in completeSongLoading.
     */
    private volatile boolean isBulkLoadComplete;
    /**
     * Created lazily on the first add-measure tap when that tutorial is enabled, and reset to null
     * once it reports completion.
     */
    private TutorialManager mStoppedTutorialManager;
    private BasicTutorialManagerWrapper mBasicTutorialManager;
    /**
     * Latch: once true, checkNoteTutorialComplete stops querying the basic tutorial manager.
     */
    private boolean isNoteTutorialCompleted;
    /**
     * Set by every edit callback; together with a title change it decides whether back exits
     * directly or opens the exit dialog.
     */
    private boolean isDirty;
    /**
     * Flips on each play/stop tap so that reportPlaybackEvent and onStop know whether a timed
     * playback event is open.
     */
    private boolean isPlaybackAltered;
    private ViewGroup mCategoryMenuLayout;
    private ViewGroup mInstrumentMenuLayout;
    private InstrumentCategoryDescription[] mCategories;
    /**
     * Instrument to restore when the eraser is switched off; starts as the first instrument of the
     * first category.
     */
    private InstrumentDescription mLastUsedInstrument;
    private Handler mTitleUpdateHandler;
    /**
     * Posted with a 2000 ms delay by updateStatus to swap the transient status text back to the
     * song title.
     */
    private Runnable mUpdateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            mStatusView.setVisibility(View.INVISIBLE);
            mTitleView.setVisibility(View.VISIBLE);
        }
    };
    private SoundPoolManager mSoundPoolManager;
    private ProgressBar mLoadingIndicator;
    private Map<String, ImageView> mCategoryMenuItems;
    private ToggleButton mHomeButton;
    private ToggleButton mEraseButton;
    private ToggleButton mPlayButton;
    private EditorExitDialog mExitDialog;
    /**
     * Title text at the moment the title field gained focus, restored if the user leaves the field
     * empty.
     */
    private String lastText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composing);

        mHandler = new Handler();

        // Only a missing extras bundle selects the default song; with extras present the stored
        // song is used as-is.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSongData = (SongData) extras.getSerializable(DATA_EXTRA);
        } else {
            mSongData = defaultData();
        }

        // The editor must exist before initViews, which hands mSongEditor to the note view.
        initEditor(mSongData);

        mAssetManager = new AssetManager(this);
        mCategories = mAssetManager.initAssets();
        // Requires at least one category with at least one instrument, otherwise this indexing
        // throws.
        mLastUsedInstrument = mCategories[0].getInstruments()[0].getInstrument();

        initViews();

        // Read after initViews so it reflects the song's own title when one was set.
        mCurrentTitle = mTitleView.getText().toString();
        mTitleUpdateHandler = new Handler();

        // The screen opens on the category menu, with the home toggle checked.
        switchToCategories();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sound pool lives only between onStart and onStop, so every sound played by this
        // activity assumes the activity is started.
        mSoundPoolManager = new SoundPoolManager(this);
        mSoundPoolManager.play(R.raw.open);
    }

    @Override
    protected void onStop() {
        // Closes a still-open timed playback event so it is not left running when the screen goes
        // away.
        if (isPlaybackAltered) {
            mAnalytics.endTimedEvent(Event.PLAYBACK_ALTERED.getName());
        }
        super.onStop();
        mSoundPoolManager.releaseResources();
    }

    @Override
    public void onEdit(Event event, Map<String, String> params) {
        // Clearing focus fires the title focus listener, which validates and logs any pending
        // title edit.
        markEdited();
        mTitleView.clearFocus();

        if (params != null) {
            // The Instrument parameter carries a string resource id as decimal text; it is
            // replaced in place by the localized name before logging, and a non-numeric value
            // would throw NumberFormatException.
            String paramValue = params.get("Instrument");
            if (paramValue != null) {
                params.put("Instrument", getString(Integer.parseInt(paramValue)));
            }
        }
        mAnalytics.logEvent(event.getName(), params);

        // Events without parameters are still logged but produce no sound or tutorial progress.
        if (params == null) {
            return;
        }
        handleEditEvent(event, params);
    }

    @Override
    public void onBackPressed() {
        // An unchecked play toggle means playback is running.
        if (!mPlayButton.isChecked()) {
            stopPlayback();
        }

        // Exits at once only when nothing was edited and the title is unchanged; otherwise the
        // exit dialog decides.
        if (!isDirty && !EditorExitDialog.isTitleChanged(mTitleView, mCurrentTitle)) {
            finish();
        } else {
            // The dialog is built once and reused; its title callback writes a title chosen in the
            // dialog back into the title field.
            if (mExitDialog == null) {
                mExitDialog = new EditorExitDialog(this, mSongEditor, mCurrentTitle, mAnalytics);
                mExitDialog.create();
                mExitDialog.attach(getDeskLayoutContainer());
                mExitDialog.setCallback(new EditorExitDialog.ITitleChangeCallback() {
                    @Override
                    public void onTitleChanged(String title) {
                        mTitleView.setText(title);
                    }
                });
            }

            // toggle dialog visibility
            if (mExitDialog.isActive()) {
                // Back toggles the dialog, so a second back press while it is shown hides it
                // instead of exiting.
                mExitDialog.deactivate();
            } else {
                mExitDialog.activate(mTitleView.getText().toString());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onTapNoteCreated() {
        reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.CREATE_NOTE);
    }

    @Override
    public void onLongNoteCreated(int duration) {
        // A long press counts toward the longer-note step only when it goes beyond the minimum
        // duration, and it always counts as a plain note creation too.
        if (duration > Note.MIN_DURATION) {
            reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.CREATE_LONGER_NOTE);
        }
        reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.CREATE_NOTE);
    }

    @Override
    public void onPlayColumn() {
        reportStoppedTutorialEntryComplete(TutorialFactory.StoppedTutorialAction.SCROLLING);
    }

    @Override
    public void onScrolledToStart() {
        reportStoppedTutorialEntryComplete(TutorialFactory.StoppedTutorialAction.SCROLL_TO_LEFT);
    }

    @Override
    public void onSlingshot(final int tempo) {
        Map<String, String> params = new HashMap<String, String>();
        // Delta against the old tempo, taken before setTempo: a slingshot to 140 from 120 logs
        // "20", and to 100 logs "-20".
        int deltaTempo = tempo - mSongEditor.getTempo();
        params.put("Tempo_Change", Integer.valueOf(deltaTempo).toString());
        mAnalytics.logEvent("Slingshot_Used", params);
        reportStoppedTutorialEntryComplete(TutorialFactory.StoppedTutorialAction.SLINGSHOT);
        mSongEditor.setTempo(tempo);
        // Playback restarts from column 0 at the new tempo, and the play toggle is unchecked to
        // show the playing state.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startPlayback(0, tempo);
                mPlayButton.setChecked(false);
            }
        });
    }

    @Override
    public void onNoteDragged(Note note, Position position) {
        updateActiveNoteStatus(note, position);
    }

    @Override
    public void onNoteTouched(Note note, Position position) {
        updateActiveNoteStatus(note, position);
    }

    @Override
    public void onFirstDrawComplete() {
        // Posted through mHandler, created on the UI thread in onCreate, so the placeholder is
        // hidden from that thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.view_placeholder).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume builds the layout and starts loading; later resumes restart the note
        // view only when loading has finished, since completeSongLoading resumes it otherwise.
        if (isLayoutComplete) {
            if (isBulkLoadComplete) {
                mNoteView.resume();
            }
        } else {
            completeLayout();
        }
    }

    @Override
    protected void onPause() {
        // Playback stops and the note view pauses on every pause, so onResume has to restart the
        // view.
        stopPlayback();
        mNoteView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Editor resources and note view are released only here, after the activity is finished.
        mSongEditor.releaseResources();
        mNoteView.cleanup();
        super.onDestroy();
    }

    protected void initEditor(SongData songData) {
        SongTranslator translator = new SongTranslator();

        // The translator builds the editor; the player is set up with this activity as its context
        // before any playback.
        mSongEditor = translator.from(songData);
        mSongEditor.setupPlayer(this);
        // The metronome preference defaults to on; pre-count notes are inserted only for songs
        // without a cipher.
        if (isMetronomeEnabled()) {
            mSongEditor.enableMetronome(Settings.DEFAULT_METRONOME_COUNT);
            if (songData.cipher == null) {
                mSongEditor.addMetronomeNotes(0);
            }
        }
        // From here on every edit reaches onEdit.
        mSongEditor.setEditEventCallback(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", "Solo");
        // Origin is New when the translated song reports no prior edits, otherwise Existing.
        if (!mSongEditor.isEdited()) {
            params.put("Origin", "New");
        } else {
            params.put("Origin", "Existing");
        }
        mAnalytics.logEvent(Event.COMPOSITION_STARTED.getName(), params);
    }

    protected boolean isMetronomeEnabled() {
        SharedPreferences preferences = Settings.getEditorPreferences(this);
        return preferences.getBoolean(Settings.METRONOME_KEY, true);
    }

    protected void initTutorial() {
        // A pending tutorial request takes priority and shows the welcome choice; otherwise an
        // enabled basic tutorial starts directly with restricted controls.
        if (TutorialFactory.isTutorialRequestEnabled(this)) {
            suggestTutorial();
        } else if (TutorialFactory.isTutorialEnabled(this, TutorialFactory.Tutorial.BASIC)) {
            changeTutorialControlState(false);
            activateBasicTutorial();
        }
    }

    protected void markEdited() {
        isDirty = true;
    }

    private void completeSongLoading() {
        // Setting this ends the progress thread's loop within about 100 ms.
        isBulkLoadComplete = true;
        mNoteView.resume();
        // Playback starts at column 0, and unchecking the play toggle marks it as playing.
        startPlayback(0);
        mPlayButton.setChecked(false);
        findViewById(R.id.note_view).setVisibility(View.VISIBLE);

        // Runs last, so the tutorial can restrict controls that the category menu and loading have
        // just enabled.
        initTutorial();
    }

    private void completeLayout() {
        adjustLayout();
        // The category menu must exist before any tutorial calls changeTutorialControlState, which
        // looks up its drums and percussion items.
        initCategoryMenu(mCategories, mInstrumentCategoryListener);
        isLayoutComplete = true;

        // The music stream volume index is 0 when muted, which triggers the warning.
        if (getVolumeLevel() < 1) {
            ViewUtil.showAlert(this, getString(R.string.editor_alert_mute));
        }

        // Without a cipher there is nothing to bulk-load, so the song finishes loading at once.
        if (mSongData.cipher == null) {
            completeSongLoading();
            return;
        }

        // Desk controls stay disabled until the bulk load callback re-enables them.
        changeDeskControlState(false);
        mLoadingIndicator = (ProgressBar) findViewById(R.id.indicator_progress);
        mLoadingIndicator.setProgress(1);
        // Ticks the bar by one every 100 ms until loading ends, so after three seconds it has
        // moved about 30 steps from 1; an interrupt only prints the trace and the loop continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isBulkLoadComplete) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingIndicator.setProgress(mLoadingIndicator.getProgress() + 1);
                        }
                    });
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // The load is requested through mHandler, and its completion is posted back as well, so
        // enabling controls and starting playback run on the UI thread whatever thread reports
        // completion.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSongEditor.getPlayer().bulkLoad(new PlaybackManager.IBulkLoadCallback() {
                    @Override
                    public void onBulkLoadCompleted() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                changeDeskControlState(true);
                                completeSongLoading();
                            }
                        });
                    }
                });
            }
        });
    }

    private void startPlayback() {
        // Clamps the first visible column into [0, length]: 12 with a length of 8 becomes 8, and
        // -1 becomes 0.
        startPlayback(Math.max(0, Math.min(mNoteView.getFirstVisibleColumn(), mSongEditor.getLength())));
    }

    private void startPlayback(int position) {
        startPlayback(position, mSongEditor.getTempo());
    }

    private void startPlayback(int position, int tempo) {
        // Keeps the screen awake during playback; stopPlayback clears it.
        findViewById(android.R.id.content).setKeepScreenOn(true);
        mNoteView.trackPlayback();
        mSongEditor.play(position, tempo);
    }

    private SongData defaultData() {
        return SongData.defaultFor(Template.DESERT.getDescription());
    }

    private void adjustLayout() {
        // Each view is tuned against its drawable before the sidebar and desk are made visible at
        // the end.
        mLayoutTuner.adjustView(R.id.image_notch, R.drawable.element_notch);
        mLayoutTuner.adjustView(R.id.image_background_home_button, R.drawable.background_home_button);
        mLayoutTuner.adjustView(R.id.image_tape_left, R.drawable.element_tape_left);
        mLayoutTuner.adjustView(R.id.image_tape_right, R.drawable.element_tape_right);
        mLayoutTuner.adjustView(R.id.image_tape_undo, R.drawable.element_tape_undo);
        mLayoutTuner.adjustView(R.id.image_tape_erase, R.drawable.element_tape_erase);

        mLayoutTuner.adjustView(R.id.button_home, R.drawable.button_home);
        mLayoutTuner.adjustView(R.id.button_play, R.drawable.button_stop);
        mLayoutTuner.adjustView(R.id.button_erase, R.drawable.button_erase);
        mLayoutTuner.adjustView(R.id.button_undo, R.drawable.button_undo);

        mLayoutTuner.adjustView(R.id.image_measure_buttons, R.drawable.element_measure_buttons);

        mLayoutTuner.adjustView(R.id.image_top_left, R.drawable.element_paper_top_left);
        mLayoutTuner.adjustView(R.id.image_top_right, R.drawable.element_paper_top_right);

        findViewById(R.id.layout_sidebar).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_desk).setVisibility(View.VISIBLE);
    }

    private void initViews() {
        Typeface customFont = UIUtil.getCustomFont(this);
        mStatusView = (TextView) findViewById(R.id.edit_status);
        mStatusView.setTypeface(customFont);

        mTitleView = (TextView) findViewById(R.id.edit_title);
        mTitleView.setTypeface(customFont);
        // Song titles are limited to 25 characters.
        mTitleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});

        // A null title keeps the title text from the layout.
        if (mSongData.title != null) {
            mTitleView.setText(mSongData.title);
        }

        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the current text is remembered; on losing it, an empty title is
                // reverted and only a title that really changed is logged.
                if (hasFocus) {
                    lastText = mTitleView.getText().toString();
                    return;
                }

                String title = mTitleView.getText().toString();
                if (title.length() < 1) {
                    mTitleView.setText(lastText);
                    return;
                }

                if (!title.equals(lastText)) {
                    mAnalytics.logEvent("Song_Title_Changed", null);
                }
            }
        });

        // Touching the sidebar or desk drops title focus; returning false leaves the touch
        // unconsumed so normal handling of the view still happens.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mTitleView.clearFocus();
                return false;
            }
        };
        findViewById(R.id.layout_sidebar).setOnTouchListener(touchListener);
        findViewById(R.id.layout_desk).setOnTouchListener(touchListener);

        // The buttons must exist before the note view is set up, because later paths use
        // mPlayButton and the erase toggle.
        initButtons();

        mCategoryMenuItems = new HashMap<String, ImageView>();
        mCategoryMenuLayout = (ViewGroup) findViewById(R.id.layout_menu_categories);
        mInstrumentMenuLayout = (ViewGroup) findViewById(R.id.layout_menu_instruments);

        mNoteView = (NoteView) findViewById(R.id.note_view);
        mNoteView.installAssets(mSongEditor, mAssetManager, this);
        // The note view starts with the first instrument of the first category.
        mNoteView.setInstrument(mLastUsedInstrument);
    }

    private void changeDeskControlState(boolean isEnabled) {
        for (View view : mControlViews) {
            view.setEnabled(isEnabled);
        }
    }

    /**
     * Besides the desk controls, dims the drums and percussion category items; this needs both
     * items in mCategoryMenuItems, or the lookup returns null and setViewState throws.
     */
    private void changeTutorialControlState(boolean isEnabled) {
        changeDeskControlState(isEnabled);
        setViewState(mCategoryMenuItems.get(InstrumentCategory.DRUMS.name), isEnabled);
        setViewState(mCategoryMenuItems.get(InstrumentCategory.PERCUSSION.name), isEnabled);
    }

    private void setViewState(ImageView view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        if (isEnabled) {
            // 255 is fully opaque; 125 dims the item to roughly half.
            setAlpha(view, 255);
        } else {
            setAlpha(view, 125);
        }
    }

    private void setAlpha(ImageView view, int alpha) {
        view.getBackground().setAlpha(alpha);
    }

    private void stopPlayback() {
        findViewById(android.R.id.content).setKeepScreenOn(false);
        // A checked play toggle means stopped, the opposite of the started state set after
        // startPlayback.
        mPlayButton.setChecked(true);
        mNoteView.onPlaybackStop();
        mSongEditor.stop();
    }

    private void initButtons() {
        final ComposingActivity that = this;

        // A checked home toggle means the category menu is shown. A tap there unchecks it, so it
        // is re-checked and treated as back; a tap from the instrument menu checks it and returns
        // to categories.
        mHomeButton = (ToggleButton) findViewById(R.id.button_home);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mHomeButton.isChecked()) {
                    mHomeButton.setChecked(true);
                    that.onBackPressed();
                } else {
                    switchToCategories();
                }
            }
        });

        mPlayButton = (ToggleButton) findViewById(R.id.button_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its state before onClick, so a newly checked toggle means the
                // user asked to stop.
                boolean stopping = mPlayButton.isChecked();
                reportPlaybackEvent(stopping ? "Stop" : "Play");
                if (stopping) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
            }
        });

        mControlViews = new ArrayList<View>();
        mControlViews.add(mPlayButton);
        addControlView(R.id.button_measure_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running playback is stopped before the add-measure popup opens.
                if (!mPlayButton.isChecked()) {
                    stopPlayback();
                }
                ComposingActivity.this.onAddMeasureButtonClick();
            }
        });

        addControlView(R.id.button_measure_remove, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last measure cannot be removed; otherwise the view scrolls to the last
                // measure before asking for confirmation.
                if (mSongEditor.getMeasures().size() > 1) {
                    mNoteView.scrollToLastMeasure();

                    // prompt
                    AlertDialog.Builder deleteMeasureDialog = new AlertDialog.Builder(ComposingActivity.this);
                    deleteMeasureDialog.setMessage(getString(R.string.dialog_delete_measure_message));

                    deleteMeasureDialog.setPositiveButton(getString(R.string.dialog_delete_measure_button_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The deletion is wrapped in a transaction on the editor.
                            mSongEditor.beginTransaction();
                            mSongEditor.deleteMeasure();
                            mSongEditor.finishTransaction();
                        }
                    });
                    deleteMeasureDialog.setNegativeButton(getString(R.string.dialog_delete_measure_button_cancel), null);
                    deleteMeasureDialog.show();
                } else {
                    ViewUtil.showAlert(ComposingActivity.this, getString(R.string.alert_delete_last_measure));
                }
            }
        });

        addControlView(R.id.button_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial step counts the tap even when there is nothing to undo.
                reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.UNDO);
                int message = R.string.instrument_undo;
                // undo returns false when nothing can be undone; either way a red status message
                // is shown.
                if (mSongEditor.undo()) {
                    mSoundPoolManager.play(R.raw.undo);
                } else {
                    message = R.string.instrument_undo_nothing;
                }
                updateStatus(Color.RED, getString(message));
            }
        });

        mEraseButton = (ToggleButton) findViewById(R.id.button_erase);
        mEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked selects the eraser; unchecked restores the last chosen instrument.
                if (mEraseButton.isChecked()) {
                    activateInstrument(NoteView.ERASER);
                    mSoundPoolManager.play(R.raw.erase);
                } else {
                    that.activateInstrument(that.mLastUsedInstrument);
                }
            }
        });
        mControlViews.add(mEraseButton);
    }

    private void addControlView(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        mControlViews.add(view);
        view.setOnClickListener(listener);
    }

    private void onAddMeasureButtonClick() {
        // Desk controls stay disabled while the popup is open and are re-enabled when it closes,
        // completed or not.
        changeDeskControlState(false);

        AddMeasureView addMeasurePopup = (AddMeasureView) findViewById(R.id.view_add_measure);
        addMeasurePopup.attach(mNoteView, new AddMeasureView.OnCloseListener() {
            @Override
            public void onClose(boolean complete) {
                changeDeskControlState(true);
                if (complete) {
                    reportStoppedTutorialEntryComplete(TutorialFactory.StoppedTutorialAction.ADD_MEASURE);
                    // If the add-measure step had been skipped and scrolling is not yet done, the
                    // tutorial is moved forward from the add-measure entry.
                    if (mStoppedTutorialManager != null
                            && mStoppedTutorialManager.getSkippedEntries().contains(TutorialFactory.StoppedTutorialAction.ADD_MEASURE.entry)
                            && !mStoppedTutorialManager.getCompletedEntries().contains(TutorialFactory.StoppedTutorialAction.SCROLLING.ordinal())) {
                        mStoppedTutorialManager.activateNextEntry(TutorialFactory.StoppedTutorialAction.ADD_MEASURE.ordinal());
                    }
                }
            }
        });

        // The stopped tutorial is created only once, on the first add-measure tap, and only while
        // that tutorial is enabled.
        if (mStoppedTutorialManager == null && TutorialFactory.isTutorialEnabled(this, TutorialFactory.Tutorial.STOPPED)) {
            mStoppedTutorialManager = TutorialFactory.activateStoppedTutorial(getDeskLayoutContainer(), new TutorialListenerAdapter() {
                @Override
                public boolean onSkip(TutorialEntry tutorialEntry) {
                    // Returns false only for the add-measure entry and true for every other entry.
                    return !TutorialFactory.StoppedTutorialAction.ADD_MEASURE.entry.equals(tutorialEntry);
                }

                @Override
                public void onComplete() {
                    // Completion is handled 1000 ms later, through onStoppedTutorialComplete.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onStoppedTutorialComplete();
                        }
                    }, 1000);
                }
            });
        }
    }

    private void initCategoryMenu(InstrumentCategoryDescription[] categories, View.OnClickListener clickListener) {
        for (InstrumentCategoryDescription category : categories) {
            ImageView view = createMenuItem(category, clickListener);
            // Items are keyed by category name, which is how changeTutorialControlState finds
            // drums and percussion.
            mCategoryMenuItems.put(category.getName(), view);
            mCategoryMenuLayout.addView(view);
        }
        // Starts every item enabled and fully opaque; a tutorial may restrict them later.
        changeTutorialControlState(true);
    }

    private void switchToCategories() {
        mCategoryMenuLayout.setVisibility(View.VISIBLE);
        mInstrumentMenuLayout.setVisibility(View.GONE);
        // The checked state of the home toggle mirrors which menu is visible.
        mHomeButton.setChecked(true);
    }

    private void switchToInstruments(InstrumentMenuItem[] instruments) {
        reloadInstrumentMenu(instruments, mInstrumentListener);
        mInstrumentMenuLayout.setVisibility(View.VISIBLE);
        mCategoryMenuLayout.setVisibility(View.GONE);

        mHomeButton.setChecked(false);
    }

    private void reloadInstrumentMenu(InstrumentMenuItem[] instruments, View.OnClickListener listener) {
        // Old items are removed so that switching categories never stacks menus, and the list
        // scrolls back to its start.
        mInstrumentMenuLayout.removeAllViews();
        for (InstrumentMenuItem instrument : instruments) {
            mInstrumentMenuLayout.addView(createMenuItem(instrument, listener));
        }
        mInstrumentMenuLayout.scrollTo(0, 0);
        mInstrumentMenuLayout.requestLayout();
    }

    private ImageView createMenuItem(IDrawableItem item, View.OnClickListener clickListener) {
        ImageView view = new ImageView(this);
        view.setBackgroundDrawable(getResources().getDrawable(item.getDrawableId()));
        mLayoutTuner.adjustView(view, item.getDrawableId());
        // The tag carries the item, so the click listeners recover their category or instrument
        // from the view alone.
        view.setTag(item);
        view.setOnClickListener(clickListener);
        return view;
    }

    private View.OnClickListener mInstrumentCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast relies on createMenuItem having tagged this view with its category.
            InstrumentCategoryDescription category = (InstrumentCategoryDescription) view.getTag();
            switchToInstruments(category.getInstruments());
            reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.SELECT_CATEGORY);
        }
    };

    private View.OnClickListener mInstrumentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InstrumentMenuItem instrument = (InstrumentMenuItem) view.getTag();
            handleInstrumentSelection(instrument.getInstrument());

            // After a selection the menu returns to the category list.
            switchToCategories();
            reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.SELECT_INSTRUMENT);
        }
    };

    private void handleEditEvent(Event event, Map<String, String> params) {
        // A measure deletion plays the delete sound and any other measure action plays the open
        // sound; a missing Action plays nothing.
        if (event == Event.MEASURES_ALTERED) {
            String entryKey = params.get("Action");
            if (entryKey == null) {
                return;
            }

            if (entryKey.equals(MeasuresAlteredAction.DELETE.name)) {
                mSoundPoolManager.play(R.raw.delete);
            } else {
                mSoundPoolManager.play(R.raw.open);
            }
        } else if (event == Event.SONG_STRUCTURE_ALTERED) {
            String action = params.get("Action");
            if (SongStructureAlteredAction.DELETE.name.equals(action)) {
                mSoundPoolManager.play(R.raw.erase);
                // Deletions made with the eraser tool do not count toward the delete-note tutorial
                // step.
                if (!mEraseButton.isChecked()) {
                    reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.DELETE_NOTE);
                }
            } else if (SongStructureAlteredAction.MOVE_TO.name.equals(action)) {
                reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction.MOVE_NOTE);
            }
        }
    }

    private void handleInstrumentSelection(InstrumentDescription selectedInstrument) {
        mLastUsedInstrument = selectedInstrument;
        activateInstrument(selectedInstrument);

        // setChecked does not run the erase click listener, so unchecking here does not restore
        // the previous instrument over the new one.
        if (mEraseButton.isChecked()) {
            mEraseButton.setChecked(false);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("Name", getString(selectedInstrument.getNameResourceId()));
        mAnalytics.logEvent(Event.INSTRUMENT_SELECTED.getName(), params);
    }

    private void updateStatus(InstrumentDescription instrument) {
        updateStatus(mAssetManager.getInstrumentColor(instrument), getString(instrument.getNameResourceId()));
    }

    private void updateStatus(int color, String text) {
        // Cancelling the pending swap makes each update restart the 2000 ms window: two updates
        // 1.5 s apart bring the title back 2 s after the second.
        mTitleUpdateHandler.removeCallbacks(mUpdateTitleRunnable);
        mTitleView.setVisibility(View.INVISIBLE);
        mStatusView.setVisibility(View.VISIBLE);
        mStatusView.setTextColor(color);
        mStatusView.setText(text);
        mTitleUpdateHandler.postDelayed(mUpdateTitleRunnable, 2000);
    }

    private void updateActiveNoteStatus(Note note, Position position) {
        InstrumentDescription instrument = note.getInstrument();

        // Drum notes show only the instrument name.
        if (instrument.isDrum()) {
            updateStatus(instrument);
            return;
        }

        // A melodic note at or below the drum area start, or outside the song's bounds, leaves the
        // status unchanged.
        if (position.getY() >= mSongEditor.getDrumAreaStartY()) {
            return;
        }

        if (position.getY() < 0 || position.getX() < 0 || position.getX() > mSongEditor.getLength()) {
            return;
        }

        // The note's tone is looked up in the measure under its column.
        String tone = mSongEditor.getMeasureAt(position.getX()).getTone(position);
        String instrumentStatus = getString(instrument.getNameResourceId());
        if (tone != null) {
            instrumentStatus = getDraggedNoteStatusText(instrumentStatus, tone);
        }
        updateStatus(mAssetManager.getInstrumentColor(instrument), instrumentStatus);
    }

    private String getDraggedNoteStatusText(String instrument, String tone) {
        // Drops the tone's last character: tone "C4" with name "X" gives "X C".
        return instrument + " " + tone.substring(0, tone.length() - 1);
    }

    private void activateInstrument(InstrumentDescription description) {
        mNoteView.setInstrument(description);
        updateStatus(description);
        // The basic tutorial is told about the instrument only while it runs.
        if (mBasicTutorialManager != null) {
            mBasicTutorialManager.updateCurrentInstrument(description);
        }
    }

    private int getVolumeLevel() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void reportPlaybackEvent(String mode) {
        // The flag alternates on each tap. When it was set, the open timed event is ended first,
        // and every tap then logs a new timed event with its mode.
        if (isPlaybackAltered) {
            mAnalytics.endTimedEvent(Event.PLAYBACK_ALTERED.getName());
            isPlaybackAltered = false;
        } else {
            isPlaybackAltered = true;
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Mode", mode);

        mAnalytics.logEvent(Event.PLAYBACK_ALTERED.getName(), parameters, true);
    }

    private void suggestTutorial() {
        // Controls stay restricted while the welcome sticker waits for a choice.
        changeTutorialControlState(false);

        final RelativeLayout desk = getDeskLayoutContainer();
        final TutorialEntry welcomeEntry = TutorialFactory.createCenteredEntry(R.string.tutorial_basic_welcome, getResources().getInteger(R.integer.tutorial_sticker_centered_margin_top));
        ViewGroup sticker = welcomeEntry.activate(desk);
        // The close button is hidden, so the sticker can only be left through skip or accept.
        sticker.findViewById(R.id.button_close).setVisibility(View.INVISIBLE);

        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(desk.getContext()).inflate(R.layout.tutorial_intro_buttons, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.text_sticker);
        layoutParams.topMargin = 10;
        buttonLayout.setLayoutParams(layoutParams);

        ((ViewGroup) sticker.findViewById(R.id.layout_sticker)).addView(buttonLayout);

        // Shared by both choices: re-enables the note view, removes the sticker and records that
        // the prompt is not to be shown again.
        final Runnable onCloseRunnable = new Runnable() {
            @Override
            public void run() {
                mNoteView.setEnabled(true);
                welcomeEntry.deactivate();
                TutorialFactory.disableTutorialStart(ComposingActivity.this);
            }
        };

        buttonLayout.findViewById(R.id.text_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the tapped view keeps a quick second tap from running the close steps
                // twice.
                v.setEnabled(false);
                onCloseRunnable.run();
                TutorialFactory.disableBasicTutorial(ComposingActivity.this);
                // Skipping disables the basic tutorial and restores full controls at once.
                changeTutorialControlState(true);
            }
        });
        buttonLayout.findViewById(R.id.text_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                onCloseRunnable.run();
                TutorialFactory.enableBasicTutorial(ComposingActivity.this);
                // Accepting leaves controls restricted until checkNoteTutorialComplete finds the
                // note steps done.
                activateBasicTutorial();
            }
        });
        // The note view ignores input until the user chooses.
        mNoteView.setEnabled(false);
    }

    private void activateBasicTutorial() {
        mBasicTutorialManager = TutorialFactory.activateBasicTutorial(getDeskLayoutContainer(), new TutorialListenerAdapter() {
            @Override
            public boolean onSkip(TutorialEntry tutorialEntry) {
                // Any skip re-checks the note steps so controls can be restored, and skipping is
                // always allowed.
                checkNoteTutorialComplete();
                return true;
            }

            @Override
            public void onComplete() {
                // Clearing the manager turns later basic-tutorial reports into no-ops.
                mBasicTutorialManager = null;
                showTutorialCompletedSticker(R.string.tutorial_basic_completed);
            }
        }, mAssetManager);
    }

    private RelativeLayout getDeskLayoutContainer() {
        return (RelativeLayout) findViewById(R.id.layout_desk);
    }

    private void reportBasicTutorialEntryComplete(BasicTutorialManagerWrapper.BasicTutorialAction action) {
        if (mBasicTutorialManager == null) {
            return;
        }

        mBasicTutorialManager.reportBasicTutorialEntryComplete(action);
        checkNoteTutorialComplete();
    }

    private boolean checkNoteTutorialComplete() {
        // Latched: once the note steps are complete, controls are restored once and later calls
        // return immediately.
        if (isNoteTutorialCompleted) {
            return true;
        }
        // A missing manager also counts as complete, so controls are restored when no basic
        // tutorial runs.
        if (mBasicTutorialManager == null || mBasicTutorialManager.isNoteTutorialComplete()) {
            isNoteTutorialCompleted = true;
            changeTutorialControlState(true);
            return true;
        }

        return false;
    }

    private void showTutorialCompletedSticker(int message) {
        TutorialFactory.showConfirmationSticker(getDeskLayoutContainer(), message);
    }

    private void onStoppedTutorialComplete() {
        // The sticker appears only when the manager reports full completion; the manager is
        // cleared first so later reports are ignored.
        if (mStoppedTutorialManager != null && mStoppedTutorialManager.isComplete()) {
            mStoppedTutorialManager = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showTutorialCompletedSticker(R.string.tutorial_completed);
                }
            });
        }
    }

    private void reportStoppedTutorialEntryComplete(final TutorialFactory.StoppedTutorialAction action) {
        // Posted, so the null check happens when the runnable runs, after any tutorial created in
        // the same click has been assigned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStoppedTutorialManager == null) {
                    return;
                }

                // Entries are identified by the ordinal of their action.
                mStoppedTutorialManager.onEntryComplete(action.ordinal());
            }
        });
    }

    /**
     * Base callback that allows every skip and ignores completion events; the activity overrides
     * only the parts it needs.
     */
    private class TutorialListenerAdapter implements TutorialManager.TutorialCallback {

        @Override
        public boolean onSkip(TutorialEntry tutorialEntry) {
            return true;
        }

        @Override
        public void onEntryComplete(boolean isSkipped) {

        }

        @Override
        public void onComplete() {

        }
    }
}
