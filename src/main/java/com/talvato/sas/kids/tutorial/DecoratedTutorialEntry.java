/*
 * A TutorialEntry that passes its built sticker to an IStickerDecorator to add extra views or
 * layout rules.
 */
package com.talvato.sas.kids.tutorial;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DecoratedTutorialEntry extends TutorialEntry {

	private IStickerDecorator decorator;
	
	public DecoratedTutorialEntry(int textId, int textGravity, int[] rules, int[] anchors, IStickerDecorator decorator) {
		super(textId, textGravity, rules, anchors);
		this.decorator = decorator;
	}
	
	@Override
	public ViewGroup activate(RelativeLayout deskLayout) {
		ViewGroup stickerLayout = super.activate(deskLayout);
		// Runs after the base activation, so the sticker's child views already exist for the
		// decorator to find.
		decorator.decorate(stickerLayout);
		return stickerLayout;
	}
}
