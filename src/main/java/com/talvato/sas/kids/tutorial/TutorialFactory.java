/*
 * Creates and starts the app's tutorials and stores their on/off state in preferences. Each
 * Tutorial key holds true once that tutorial is done or disabled, and a separate skipped flag
 * controls whether a tutorial is offered at all. A missing key counts as false, so both start
 * enabled. The stopped tutorial runs the StoppedTutorialAction entries in declaration order under
 * a strict-order manager. showConfirmationSticker builds a one-off entry that closes when tapped.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvato.sas.kids.R;
import com.talvato.sas.kids.Settings;
import com.talvato.sas.kids.view.IGraphicsManager;

public class TutorialFactory
{
	/**
	 * Preference flag; true means tutorials are not offered, as read by isTutorialRequestEnabled.
	 */
	public static final String TUTORIAL_SKIPPED_KEY = "tutorial_skipped";

	public static enum Tutorial
	{
		//Persistent keys
		BASIC("tutorial_basic"),
		STOPPED("tutorial_stopped")
		;

		public final String key;
		private Tutorial(String key)
		{
			this.key = key;
		}
	}

	/**
	 * Places the sticker at the top of the parent, then pushes it right of the image_top_left view
	 * once it has layout params.
	 */
	private static TutorialEntry createSlingshotEntry(int messageId, int messageGravity, IStickerDecorator decorator)
	{
		return new DecoratedTutorialEntry(messageId, messageGravity, new int[] {RelativeLayout.ALIGN_PARENT_TOP}, new int[] {RelativeLayout.ALIGN_PARENT_TOP}, decorator)
		{
			@Override
			public ViewGroup activate(RelativeLayout parentView)
			{
				ViewGroup sticker = super.activate(parentView);

				// The params only exist after super.activate has added the sticker; setting them
				// again makes the new rule and the 10 px margin take effect.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
				params.addRule(RelativeLayout.RIGHT_OF, R.id.image_top_left);
				params.topMargin = 10;
				sticker.setLayoutParams(params);
				return sticker;
			}
		};
	}
	
	private static TutorialEntry createAddMeasureEntry()
	{
		return new DecoratedTutorialEntry(R.string.tutorial_add_measure, Gravity.CENTER, new int[] {RelativeLayout.CENTER_IN_PARENT},
				new int[] {RelativeLayout.CENTER_HORIZONTAL},
				new ArrowDecorator(R.drawable.element_arrow_down_right, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT}))
		{
			private RelativeLayout mContainer;
			
			@Override
			public ViewGroup activate(RelativeLayout parentView)
			{
				// The sticker goes into the add-measure layout rather than the given parent, so
				// the bottom rule can align it to the buttons inside that layout.
				mContainer = (RelativeLayout) parentView.findViewById(R.id.layout_add_measure);
				
				ViewGroup sticker = super.activate(mContainer);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_add_measure_buttons);
				sticker.setLayoutParams(params);
				return sticker;
			}
			
			@Override
			public void deactivate()
			{
				// findViewById also matches the view itself, so this finds mContainer; activate
				// must have run first, or mContainer is null.
				final ViewGroup parentView = (ViewGroup) mContainer.findViewById(R.id.layout_add_measure);
				super.deactivate(parentView);
			}
		};
	}
	
	private static TutorialEntry createScrollingEntry()
	{
		return new DecoratedTutorialEntry(R.string.tutorial_stopped_intro, Gravity.CENTER, new int[] {RelativeLayout.CENTER_IN_PARENT},
				new int[] {RelativeLayout.CENTER_IN_PARENT}, 
				new MultiArrowDecorator(new ArrowDecorator[] {new ArrowDecorator(R.drawable.element_arrow_down_right, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT}),
							new ArrowDecorator(R.drawable.element_arrow_down_left, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT})}));
	}
	
	public static enum StoppedTutorialAction
	{
		/**
		 * Entries are built once when the enum loads and are shared by every stopped tutorial;
		 * their order is the order the strict manager requires.
		 */
		ADD_MEASURE(createAddMeasureEntry()),
		SCROLLING(createScrollingEntry()),
		SCROLL_TO_LEFT(createSlingshotEntry(R.string.tutorial_stopped_scroll_to_left, Gravity.RIGHT, new ArrowDecorator(R.drawable.element_arrow_down_left, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT}))),
		SLINGSHOT(createSlingshotEntry(R.string.tutorial_stopped_slingshot, Gravity.CENTER, new ArrowDecorator(R.drawable.element_arrow_down, new int[] {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL})))
		;
		
		public final TutorialEntry entry;
		
		StoppedTutorialAction(TutorialEntry entry)
		{
			this.entry = entry;
		}
	}
	
	/**
	 * Returns null when the basic tutorial's key is already set, so callers must check for null.
	 */
	public static BasicTutorialManagerWrapper activateBasicTutorial(RelativeLayout parentView, TutorialManager.TutorialCallback callback, IGraphicsManager graphicsManager)
	{
		if (!isTutorialEnabled(parentView.getContext(), Tutorial.BASIC))
		{
			return null;
		}
		
		BasicTutorialManagerWrapper mgr = new BasicTutorialManagerWrapper(parentView, callback);
		mgr.activate(graphicsManager);
		return mgr;
	}
	
	public static TutorialManager activateStoppedTutorial(RelativeLayout parentView, TutorialManager.TutorialCallback callback)
	{
		if (!isTutorialEnabled(parentView.getContext(), Tutorial.STOPPED))
		{
			return null;
		}
		
		// Completing this manager writes true to the STOPPED key, so later calls return null.
		TutorialManager mgr = new StrictOrderTutorialManager(Tutorial.STOPPED.key, parentView, callback);
		StoppedTutorialAction[] allActions = StoppedTutorialAction.values();
		
		TutorialEntry[] entries = new TutorialEntry[allActions.length];
		
		// Copies the entries in ordinal order: ADD_MEASURE, SCROLLING, SCROLL_TO_LEFT, SLINGSHOT.
		for (int i = 0; i < allActions.length; i++)
		{
			entries[i] = allActions[i].entry;
		}
		
		mgr.activate(entries);
		return mgr;
	}
	
	/**Creates an entry and adds a top margin. Additionally it centers the text.
	 */
	public static TutorialEntry createCenteredEntry(int textId, final int topMargin)
	{
		// The text aligns to the sticker's top, and the override below adds the margin to the same
		// params.
		return new TutorialEntry(textId, Gravity.CENTER, new int[] {RelativeLayout.ALIGN_PARENT_TOP}, new int[] {RelativeLayout.CENTER_IN_PARENT})
		{
			@Override
			protected void applyRules(RelativeLayout.LayoutParams params, int[] rules)
			{
				super.applyRules(params, rules);
				params.topMargin = topMargin;
			}
		};
	}
	
	/**
	 * Sets both the skipped flag and the BASIC key in one commit, so the basic tutorial is neither
	 * offered nor started.
	 */
	public static void disableBasicTutorial(Context context)
	{
		SharedPreferences.Editor editor = Settings.getEditorPreferences(context).edit();
		editor.putBoolean(TUTORIAL_SKIPPED_KEY, true);
		
		editor.putBoolean(Tutorial.BASIC.key, true);
		editor.commit();
	}
	
	/**
	 * Clears only the BASIC key; the skipped flag stays as it was.
	 */
	public static void enableBasicTutorial(Context context)
	{
		SharedPreferences.Editor editor = Settings.getEditorPreferences(context).edit();
		editor.putBoolean(Tutorial.BASIC.key, false);
		editor.commit();
	}
	
	public static void enableTutorialRequest(Context context)
	{
		modifyTutorialStart(context, false);
	}
	
	public static void disableTutorialStart(Context context)
	{
		modifyTutorialStart(context, true);
	}
	
	/**
	 * value is stored as the skipped flag: false enables the request and true disables it.
	 */
	public static void modifyTutorialStart(Context context, boolean value)
	{
		SharedPreferences.Editor editor = Settings.getEditorPreferences(context).edit();
		editor.putBoolean(TUTORIAL_SKIPPED_KEY, value);
		editor.commit();
	}
	
	/**See if the tutorial should be triggered.
	 */
	public static boolean isTutorialRequestEnabled(Context context)
	{
		SharedPreferences prefs = Settings.getEditorPreferences(context);
		// True unless the skipped flag is set; an absent flag counts as not set.
		return !prefs.getBoolean(TUTORIAL_SKIPPED_KEY, false);
	}
	
	public static boolean isTutorialEnabled(Context context, Tutorial tutorial)
	{
		SharedPreferences prefs = Settings.getEditorPreferences(context);
		// True until the tutorial's key is written as true.
		return !prefs.getBoolean(tutorial.key, false);
	}
	
	public static void showConfirmationSticker(RelativeLayout parentView, int messageId)
	{
		showConfirmationSticker(parentView, messageId, null, true);
	}
	
	/**
	 * Shows a centred message with an OK label at its bottom; tapping anywhere on the sticker
	 * closes it and then calls okCallback if one is given.
	 */
	public static void showConfirmationSticker(final RelativeLayout parentView, int messageId, final View.OnClickListener okCallback, boolean useCloseButton)
	{
		final TutorialEntry entry = new TutorialEntry(messageId, Gravity.CENTER, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[] {RelativeLayout.CENTER_IN_PARENT})
		{
			@Override
			protected ViewGroup createSticker(Context context)
			{
				ViewGroup sticker = super.createSticker(context);
				
				TextView ok = new TextView(context);
				ok.setText("OK");
				// setTextSize with one argument takes scaled pixels.
				ok.setTextColor(context.getResources().getColor(R.color.button_tutorial));
				ok.setGravity(Gravity.CENTER);
				ok.setTextSize(context.getResources().getInteger(R.integer.tutorial_sticker_ok_text_size));
				
				RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				okParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				okParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				okParams.bottomMargin = 5;
				ok.setLayoutParams(okParams);
				
				ViewGroup modalLayout = (ViewGroup)sticker.findViewById(R.id.layout_sticker);
				modalLayout.addView(ok);
				
				return sticker;
			}
		};
		
		//Tutorials close when clicked
		entry.setCloseVisible(useCloseButton);
		View.OnClickListener callback = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taken once: a second tap during the exit animation does nothing. Starts the exit
				// animation before the caller's callback runs.
				v.setOnClickListener(null);
				entry.deactivate();
				if (okCallback != null)
				{
					okCallback.onClick(v);
				}
			}
		};
		
		// The listener can only be attached after activate, which creates the sticker view.
		ViewGroup sticker = entry.activate(parentView);
		sticker.setOnClickListener(callback);
	}
}
