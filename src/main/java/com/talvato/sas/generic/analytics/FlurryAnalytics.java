/*
 * Forwards the app's analytics calls to the Flurry SDK through static FlurryAgent methods. Only
 * the session start and end calls use the stored Context; the other calls pass their arguments
 * straight through.
 */
package com.talvato.sas.generic.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalytics extends Analytics {

    /**
     * API key sent to Flurry on each session start.
     */
    private static final String KEY = "YOUR_FLURRY_API_KEY";

    /**
     * The same Context is passed to both session calls.
     */
    private Context mContext;

    public FlurryAnalytics(Context context) {
        mContext = context;
    }

    @Override
    public void startSession() {
        FlurryAgent.onStartSession(mContext, KEY);
    }

    @Override
    public void stopSession() {
        FlurryAgent.onEndSession(mContext);
    }

    @Override
    public void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    @Override
    public void setVersionName(String version) {
        FlurryAgent.setVersionName(version);
    }

    @Override
    public void logEvent(String eventID, Map<String, String> parameters, boolean timed) {
        // A null map selects the FlurryAgent overload without parameters, so the event is still
        // logged.
        if(parameters != null) {
            FlurryAgent.logEvent(eventID, parameters, timed);
        }
        else {
            FlurryAgent.logEvent(eventID, timed);
        }

    }

    @Override
    public void endTimedEvent(String label) {
        // Ends a timed event by name, so the label should match an eventID logged with timed set
        // to true.
        FlurryAgent.endTimedEvent(label);
    }

    @Override
    public void logError(String errorId, String message, Throwable e) {
        FlurryAgent.onError(errorId, message, e);
    }
}
