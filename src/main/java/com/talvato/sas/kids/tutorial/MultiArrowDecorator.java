/*
 * Applies several arrow decorators to one sticker by calling each one's decorate on it, in array
 * order.
 */
package com.talvato.sas.kids.tutorial;

import android.view.ViewGroup;

public class MultiArrowDecorator implements IStickerDecorator
{
	private ArrowDecorator[] mArrows;
	
	public MultiArrowDecorator(ArrowDecorator[] arrows)
	{
		mArrows = arrows;
	}

	@Override
	public void decorate(ViewGroup sticker)
	{
		for (ArrowDecorator arrow : mArrows)
		{
			arrow.decorate(sticker);
		}
	}
}
