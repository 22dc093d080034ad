/*
 * Callback taking an edit Event and a map of string parameters.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.Event;

import java.util.Map;

public interface ISongEditEventCallback {

	void onEdit(Event event, Map<String, String> params);

}
