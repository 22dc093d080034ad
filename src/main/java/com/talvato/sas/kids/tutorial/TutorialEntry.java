/*
 * Builds and shows one tutorial sticker. activate inflates it, styles its text and adds it to a
 * RelativeLayout with a one-second fade-in. deactivate plays a drop-and-fade exit and then removes
 * it, using the parent and sticker kept from the last activate. Equality and hash use only the
 * text id, so the managers' sets treat entries with the same text as one entry.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvato.sas.kids.R;
import com.talvato.sas.kids.util.UIUtil;

public class TutorialEntry
{
	/**
	 * Set by activate; the no-argument deactivate removes the sticker from this layout.
	 */
	private RelativeLayout container;
	private ViewGroup sticker;
	
	/**
	 * Read in createSticker, so it must be set before activate to take effect; hiding uses
	 * INVISIBLE, which keeps the button's space.
	 */
	private boolean isCloseVisible;
	
	private int textId;
	private int textGravity;
	/**
	 * rules are RelativeLayout verbs for the text inside the sticker; anchors place the sticker
	 * itself in its parent.
	 */
	private int[] rules;
	private int[] anchors;
	
	public TutorialEntry(int textId, int[] anchors)
	{
		// By default the text is centred horizontally and sits in the middle of the sticker.
		this(textId, Gravity.CENTER_HORIZONTAL, new int[] {RelativeLayout.CENTER_IN_PARENT}, anchors);
	}
	
	public TutorialEntry(int textId, int textGravity, int[] rules, int[] anchors)
	{
		this.textId = textId;
		this.textGravity = textGravity;
		this.rules = rules;
		this.anchors = anchors;
		
		this.isCloseVisible = true;
	}
	
	public void setCloseVisible(boolean isCloseVisible)
	{
		this.isCloseVisible = isCloseVisible;
	}
	
	public ViewGroup activate(RelativeLayout parentView)
	{
		container = parentView;
		// A new view is inflated on every activate, replacing any earlier reference.
		sticker = createSticker(container.getContext());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < anchors.length; i++)
		{
			params.addRule(anchors[i]);
		}
		container.addView(sticker, params);
		
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);
		sticker.startAnimation(fadeIn);
		
		return sticker;
	}
	
	public void deactivate()
	{
		deactivate(container);
	}
	
	/**Deactivates tutorial, removing it from view
	 */
	protected void deactivate(final ViewGroup parentView)
	{
		// Nothing was ever shown, so there is nothing to animate or remove.
		if (sticker == null)
		{
			return;
		}
		
		TranslateAnimation fall = new TranslateAnimation(0, 0, 0, 200);
		fall.setDuration(500);
		fall.setFillAfter(true);
		
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(500);
		fadeOut.setFillAfter(true);
		
		// true makes both parts share one interpolator; fill-after keeps the sticker shifted and
		// hidden until it is removed.
		AnimationSet exit = new AnimationSet(true);
		exit.addAnimation(fall);
		exit.addAnimation(fadeOut);
		exit.setFillAfter(true);
		
		sticker.startAnimation(exit);
		
		exit.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{}
			@Override
			public void onAnimationRepeat(Animation animation)
			{}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Removal is posted so it runs after the animation callback returns rather than
				// inside it.
				parentView.post(new Runnable()
				{
					@Override
					public void run()
					{
						parentView.removeView(sticker);
					}
				});
			}
		});
	}
	
	@Override
	public int hashCode()
	{
		// Only textId feeds the hash, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + textId;
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		TutorialEntry other = (TutorialEntry) obj;
		if (textId != other.textId)
			return false;
		
		return true;
	}
	
	/**Create and populate the sticker view based on class properties
	 */
	protected ViewGroup createSticker(Context context)
	{
		// Inflated without a root, so the sticker gets its layout params from activate.
		ViewGroup sticker = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.tutorial_sticker, null);
		
		Typeface font = UIUtil.getCustomFont(context);
		
		TextView closeTutorial = (TextView)sticker.findViewById(R.id.button_close);
		closeTutorial.setTypeface(font);
		closeTutorial.setVisibility(isCloseVisible ? View.VISIBLE : View.INVISIBLE);
		
		TextView stickerText = (TextView)sticker.findViewById(R.id.text_sticker);
		stickerText.setTypeface(font);
		stickerText.setText(context.getString(textId));
		stickerText.setGravity(textGravity);
		applyRules((RelativeLayout.LayoutParams) stickerText.getLayoutParams(), rules);
		return sticker;
	}
	
	protected void applyRules(RelativeLayout.LayoutParams params, int[] rules)
	{
		for (int i = 0; i < rules.length; i++)
		{
			params.addRule(rules[i]);
		}
	}
}
