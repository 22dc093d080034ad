/*
 * Holds shared editor constants and hands out two private SharedPreferences stores, one for editor
 * settings and one for application settings, each bound to a fixed file name.
 */
package com.talvato.sas.kids;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	public static final String METRONOME_KEY = "metronome_enabled";
	
	public static final int DEFAULT_NOTE_LENGTH = 1;
	public static final int DEFAULT_METRONOME_COUNT = 8;
	
	public static SharedPreferences getEditorPreferences(Context context) {
	  return context.getSharedPreferences("editor_prefs", Context.MODE_PRIVATE);
	}
	
  public static SharedPreferences getApplicationPreferences(Context context) {
    return context.getSharedPreferences("application_prefs", Context.MODE_PRIVATE);
  }
	
	/**
	 * Private, so the class is used only through its static members.
	 */
	private Settings() {
	}
	
}
