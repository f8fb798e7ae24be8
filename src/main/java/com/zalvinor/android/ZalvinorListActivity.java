package com.zalvinor.android;

import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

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

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Database.setContext(this);
		Settings.setContext(this);
		ZalvinorClient.init(this);
	}
}
