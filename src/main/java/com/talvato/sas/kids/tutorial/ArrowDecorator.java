/*
 * Adds an arrow image to a tutorial sticker, placed inside the sticker's layout_sticker container
 * by a fixed set of RelativeLayout verbs.
 */
package com.talvato.sas.kids.tutorial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvato.sas.kids.R;

public class ArrowDecorator implements IStickerDecorator {

	private int arrowId;
	private int[] rules;
	
	public ArrowDecorator(int arrowId, int[] rules) {
		this.arrowId = arrowId;
		this.rules = rules;
	}
	
	@Override
	public void decorate(ViewGroup stickerView) {
		// The arrow wraps its drawable's size and gets each rule with no anchor view; with an
		// empty rules array RelativeLayout puts it at the top left.
		ImageView arrow = createArrow(stickerView.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		applyRules(layoutParams, rules);
		arrow.setLayoutParams(layoutParams);
		
    	// The sticker view must contain a ViewGroup with id layout_sticker, or addView below is
    	// called on null.
    	ViewGroup stickerLayout = (ViewGroup)stickerView.findViewById(R.id.layout_sticker);
    	stickerLayout.addView(arrow);
	}
	
	/**
	 * Subclasses override this to give the arrow an id that other views can align to.
	 */
	protected ImageView createArrow(Context context) {
		ImageView arrow = new ImageView(context);
		Drawable arrowDrawable = context.getResources().getDrawable(arrowId);
		arrow.setImageDrawable(arrowDrawable);
		return arrow;
	}

    private void applyRules(RelativeLayout.LayoutParams layoutParams, int[] rules) {
    	for(int i = 0; i < rules.length; i++) {
            layoutParams.addRule(rules[i]);
    	}
            
    }
}
