/*
 * Starts an activity of a given class from an AsyncTask's background thread, adding each string
 * pair passed to execute as an intent extra.
 */
package com.talvato.sas.generic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

public class StartActivityTask extends AsyncTask<Pair<String, String>, Void, Void> {
	private Class<?> activityClass;
    private Activity activity;

    public StartActivityTask(Activity activity, Class<?> activity2start) {
        this.activity = activity;
        this.activityClass = activity2start;
    }

    @Override
    protected Void doInBackground(Pair<String, String>... params) {
    	
    	Intent activityIntent = new Intent(activity, activityClass);
    
        for (Pair<String, String> param : params ) { 
        	// A repeated key overwrites the earlier value.
        	activityIntent.putExtra(param.first, param.second); 
        } 
    	
         activity.startActivity(activityIntent);
        return null;
    }
}
