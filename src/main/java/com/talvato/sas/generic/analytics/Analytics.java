/*
 * Abstract analytics interface for sessions, user and version identity, events that may be timed,
 * and errors. access always returns a fresh DummyAnalytics, so every call made through it is
 * discarded. The two report helpers map a throwable-and-message pair onto logError with a fixed
 * error id.
 */
package com.talvato.sas.generic.analytics;

import android.content.Context;
import android.util.Pair;

import java.util.Map;

public abstract class Analytics {
	
	public static Analytics access(Context context) {
			return new DummyAnalytics(context);
	}
	
	public abstract void startSession();

	public abstract void stopSession();
	
	public abstract void setUserId(String uid);
	
	public abstract void setVersionName(String versionName);
	
	public abstract void logError(String errorId, String message, Throwable e);
	
	public void logEvent(String eventId, Map<String, String> parameters) {
		// Same as the three-argument form with isTimed false.
		logEvent(eventId, parameters, false);
	}
	
	/**
	 * Logs the occurrence of an event.
	 */
	public abstract void logEvent(String eventId, Map<String, String> parameters, boolean isTimed);
	
	public abstract void endTimedEvent(String eventId);

	public static void reportLoginError(Analytics mAnalytics,
			Pair<Throwable, String> result) {
		
		// result.first is the throwable and result.second the message; a null result throws
		// NullPointerException.
		mAnalytics.logError("Login_Error", result.second, result.first);
	}

	public static void reportPersistanceError(Analytics mAnalytics,
			Pair<Throwable, String> result) {
		
		mAnalytics.logError("Persistance_Error", result.second, result.first);
	}
	
}
