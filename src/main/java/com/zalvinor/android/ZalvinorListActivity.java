/*
 * Gives list screens the same shared start-up as ZalvinorActivity by running its static setUp
 * after the ListActivity's own onCreate.
 */
package com.zalvinor.android;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base class for list screens; sets up the same shared state as ZalvinorActivity.
 */
public abstract class ZalvinorListActivity extends ListActivity {

	/**
	 * Subclasses must call this first, because it sets up Database, Settings and ZalvinorClient
	 * before they use them.
	 */
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		// Runs only after super.onCreate, so the list screen already exists when the shared state
		// is prepared.
		ZalvinorActivity.setUp(this);
	}
}
