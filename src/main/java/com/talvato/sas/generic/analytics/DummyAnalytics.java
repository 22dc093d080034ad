/*
 * No-op Analytics: the context is ignored and every session, event, identity and error call
 * returns without doing anything. This is what Analytics.access hands to every caller.
 */
package com.talvato.sas.generic.analytics;

import android.content.Context;

import java.util.Map;

public class DummyAnalytics extends Analytics {

	public DummyAnalytics(Context context) {
	}

	@Override
	public void logEvent(String eventId, Map<String, String> parameters, boolean isTimed) {
	}

	@Override
	public void endTimedEvent(String eventId) {
	}

	@Override
	public void setUserId(String uid) {
	}
	
	@Override
	public void logError(String errorId, String message, Throwable e) {
	}

	@Override
	public void setVersionName(String versionName) {
	}

	@Override
	public void startSession() {
		
	}

	@Override
	public void stopSession() {
		
	}
	
}
