/*
 * Lets tutorial entries add views or layout rules to a built sticker.
 */
package com.talvato.sas.kids.tutorial;

import android.view.ViewGroup;

public interface IStickerDecorator {
	public void decorate(ViewGroup stickerView);
}
