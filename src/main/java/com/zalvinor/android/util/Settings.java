package com.zalvinor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * setContext must be called before getSettings or getEditor. All reads and writes share the
 * private "zalvinor" preferences.
 */
public class Settings {
	private static final String NAME = "zalvinor";
	private static Context context = null;

	public static void setContext(Context currentContext) {
		context = currentContext;
	}
	
	private Settings() { }

	public static SharedPreferences getSettings() {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor() {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
	}
}
