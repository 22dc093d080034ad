/*
 * Drives the seven-step basic tutorial on top of a TutorialManager. activate builds one
 * TutorialEntry per BasicTutorialAction, records it in mActionMap and hands the array to the
 * manager; the array follows the enum's declaration order, so an entry's index equals its action's
 * ordinal. Gameplay code then calls reportBasicTutorialEntryComplete, which completes the entry
 * and decides whether to activate the next, holding back the undo step until all four note steps
 * are done. updateCurrentInstrument forwards instrument changes to the animated note entries.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvato.sas.generic.model.InstrumentDescription;
import com.talvato.sas.kids.R;
import com.talvato.sas.kids.view.IGraphicsManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BasicTutorialManagerWrapper {
    /**
     * Pairs of RelativeLayout verbs reused as sticker anchors and arrow placements.
     */
    private static final int[] BOTTOM_LEFT = new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT };
    private static final int[] TOP_LEFT = new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT };
    private static final int[] BOTTOM_CENTER = new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL };
    private static final int[] TOP_CENTER = new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL };
    private static final int[] LEFT_CENTER = new int[] { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL };

    /**
     * Filled by mapEntry during activate; until then every lookup returns null.
     */
    private Map<BasicTutorialAction, TutorialEntry> mActionMap;
    private TutorialEntry[] mEntries;
    private TutorialManager mBasicTutorialManager;
    /**
     * Each activate call adds three new decorators here.
     */
    private Set<NoteAnimationDecorator> mAnimationDecorators;

	/**
	 * Declaration order must match the entry array in getEntries, because UNDO.ordinal() is
	 * compared with entry indices.
	 */
	public enum BasicTutorialAction {
		SELECT_CATEGORY,
    	SELECT_INSTRUMENT,
    	CREATE_NOTE,
    	CREATE_LONGER_NOTE,
    	MOVE_NOTE,
    	DELETE_NOTE,
    	UNDO
    };
    
    public BasicTutorialManagerWrapper(RelativeLayout deskLayout, TutorialManager.TutorialCallback tutorialCallback) {
        mBasicTutorialManager = new TutorialManager(TutorialFactory.Tutorial.BASIC.key, deskLayout, tutorialCallback);
        mActionMap = new HashMap<BasicTutorialAction, TutorialEntry>();
        mAnimationDecorators = new HashSet<NoteAnimationDecorator>();
    }
    
    /**
     * Must run before reportBasicTutorialEntryComplete, since mEntries is only set here and
     * getEntryIndex iterates it.
     */
    public void activate(IGraphicsManager graphicsManager) {
        mEntries = getEntries(graphicsManager);
        mBasicTutorialManager.activate(mEntries);
    }
    
    public boolean isNoteTutorialComplete() {
    	// The range is inclusive, so CREATE_NOTE, CREATE_LONGER_NOTE, MOVE_NOTE and DELETE_NOTE
    	// are all required.
    	Set<BasicTutorialAction> noteTutorialActions = EnumSet.range(BasicTutorialAction.CREATE_NOTE, BasicTutorialAction.DELETE_NOTE);
    	Set<TutorialEntry> completedTutorialEntries = mBasicTutorialManager.getCompletedEntries();
    	
    	for(BasicTutorialAction noteAction : noteTutorialActions) {
    		TutorialEntry noteEntry = mActionMap.get(noteAction);
    		if(!completedTutorialEntries.contains(noteEntry)) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    public void reportBasicTutorialEntryComplete(BasicTutorialAction action) {
        if(mBasicTutorialManager == null) {
            return;
        } 
        
        TutorialEntry currentTutorial = mActionMap.get(action);
        // An action with no mapped entry gives index -1.
        int currentEntryIndex = getEntryIndex(currentTutorial);
        boolean isCurrentActive = mBasicTutorialManager.getActiveEntries().contains(currentEntryIndex);
        // Decided from the state before onEntryComplete runs: CREATE_NOTE always qualifies, other
        // actions only if their entry was active.
        boolean isCurrentComplete = action == BasicTutorialAction.CREATE_NOTE || isCurrentActive;
        boolean immediateActivation = false;
        // A false result ends the report without looking at the next entry.
        if(!mBasicTutorialManager.onEntryComplete(currentEntryIndex, immediateActivation)) {
        	return;
        }
        if(mBasicTutorialManager == null) {
            return;
        } 
        
        
        boolean noteTutorialComplete = isNoteTutorialComplete();
        int nextEntryIndex = mBasicTutorialManager.getNextEntryIndex(currentEntryIndex);
        // Example: DELETE_NOTE is index 5; if the manager reports 6 as next while MOVE_NOTE is
        // still incomplete, the undo step is not activated.
        boolean requiredUndoTutorial = nextEntryIndex == BasicTutorialAction.UNDO.ordinal() && !noteTutorialComplete;
        
        if(isCurrentComplete && !requiredUndoTutorial) {
        	mBasicTutorialManager.activateNextEntry(currentEntryIndex);
        }
    }
    
    public void updateCurrentInstrument(InstrumentDescription instrument) {
    	// Before activate the set is empty and this does nothing.
    	for(NoteAnimationDecorator decorator : mAnimationDecorators) {
    		decorator.updateInstrument(instrument);
    	}
    }
    
    /**
     * Linear search by equals; returns -1 when the entry is not in mEntries.
     */
    private int getEntryIndex(TutorialEntry entry) {
        int counter = 0;
        for(TutorialEntry current : mEntries) {
            if(current.equals(entry)) {
                return counter;
            }
            counter++;
        }
        
        return -1;
    }
    
    private TutorialEntry[] getEntries(IGraphicsManager graphicsManager) {
        // Each mapEntry call also records its action in mActionMap, so a second activate replaces
        // the mapped entries with new ones.
        return new TutorialEntry[] { 
                mapEntry(BasicTutorialAction.SELECT_CATEGORY, createMenuEntry(R.string.tutorial_basic_category, new int[] { RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL })),
                mapEntry(BasicTutorialAction.SELECT_INSTRUMENT, createMenuEntry(R.string.tutorial_basic_instrument, new int[] { RelativeLayout.CENTER_IN_PARENT })),
                mapEntry(BasicTutorialAction.CREATE_NOTE, createBottomCenteredEntry(R.string.tutorial_basic_note)),
                mapEntry(BasicTutorialAction.CREATE_LONGER_NOTE, createAnimatedEntry(R.string.tutorial_basic_long_note, graphicsManager, new LongNoteAnimationDecorator(graphicsManager))),
                mapEntry(BasicTutorialAction.MOVE_NOTE, createAnimatedEntry(R.string.tutorial_basic_move, graphicsManager, new MoveNoteAnimationDecorator(graphicsManager))),
                mapEntry(BasicTutorialAction.DELETE_NOTE, createAnimatedEntry(R.string.tutorial_basic_delete, graphicsManager, new DeleteNoteAnimationDecorator(graphicsManager))),
                mapEntry(BasicTutorialAction.UNDO, createUndoEntry())
                
            };
    }
    
    private TutorialEntry mapEntry(BasicTutorialAction action, TutorialEntry entry) {
        mActionMap.put(action, entry);
        return entry;
    }

    private TutorialEntry createMenuEntry(int stringResId, int[] rules) {
        // Text is right-aligned and an up-left arrow sits at the sticker's top left; only the
        // placement rules differ between the category and instrument steps.
        return new DecoratedTutorialEntry(stringResId, Gravity.RIGHT, rules, LEFT_CENTER, new ArrowDecorator(R.drawable.element_arrow_up_left, TOP_LEFT));
    }
    
    private TutorialEntry createAnimatedEntry(int stringResId, IGraphicsManager graphicsManager, NoteAnimationDecorator decorator) {
    	// Registered so updateCurrentInstrument reaches this decorator; the entry gets no
    	// placement rules and is anchored bottom centre.
    	mAnimationDecorators.add(decorator);
        return new DecoratedTutorialEntry(stringResId, Gravity.CENTER, new int[] {}, BOTTOM_CENTER, decorator);
    }
    
    private TutorialEntry createBottomCenteredEntry(int stringResId) {
        // The anonymous subclass gives the arrow the id text_title and lays the sticker text BELOW
        // it, so the text appears under the arrow.
        return new DecoratedTutorialEntry(stringResId, Gravity.CENTER, new int[] {}, BOTTOM_CENTER, new ArrowDecorator(R.drawable.element_arrow_up, TOP_CENTER) {
            @Override
            public void decorate(ViewGroup stickerView) {
                super.decorate(stickerView);
                
                RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) stickerView.findViewById(R.id.text_sticker).getLayoutParams();
                textLayoutParams.addRule(RelativeLayout.BELOW, R.id.text_title);
            }
            
            @Override
            protected ImageView createArrow(Context context) {
                ImageView arrow = super.createArrow(context);
                // decorate's BELOW rule refers to this id, so it has to be on the arrow before the
                // sticker is laid out.
                arrow.setId(R.id.text_title);
                return arrow;
            }
        });
    }

    private TutorialEntry createUndoEntry() {
        // Centres the text and aligns the sticker to the bottom, with a down-left arrow at its
        // bottom left.
        return new DecoratedTutorialEntry(R.string.tutorial_basic_undo, Gravity.CENTER, new int[] { RelativeLayout.CENTER_IN_PARENT }, new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM }, new ArrowDecorator(R.drawable.element_arrow_down_left, BOTTOM_LEFT)) {
            @Override
            public ViewGroup activate(RelativeLayout deskLayout) {
                ViewGroup stickerLayout = super.activate(deskLayout);
                
                // Place the undo sticker to the right of the left desk panel
                RelativeLayout.LayoutParams deskLayoutParams = (RelativeLayout.LayoutParams) stickerLayout.getLayoutParams();
                deskLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.layout_desk_left);
                // setLayoutParams applies the changed params and requests a new layout.
                stickerLayout.setLayoutParams(deskLayoutParams);
                
                return stickerLayout;
            }
        };
    }
}
