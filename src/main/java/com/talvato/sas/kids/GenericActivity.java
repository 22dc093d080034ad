/*
 * Supplies the base layout width from the layout_width_basic integer resource.
 */
package com.talvato.sas.kids;

public class GenericActivity extends com.talvato.sas.generic.GenericActivity {

	@Override
	protected int getBasicWidth() {
		return getResources().getInteger(R.integer.layout_width_basic);
	}
}
