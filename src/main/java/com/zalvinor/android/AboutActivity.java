/*
 * Builds the About screen. It reads the app's version name from the package manager and puts it
 * into an HTML template from raw resources, along with the logo as inline base64. The result loads
 * into a WebView, and the back button just finishes the activity.
 */
package com.zalvinor.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows the "About" page in a WebView, with the app version and logo filled in.
 */
public class AboutActivity extends ZalvinorActivity {

	private Button backButton;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		backButton = (Button) findViewById(R.id.button_back);
		webview = (WebView) findViewById(R.id.webview);

		// The WebView is made transparent so the bg_content drawable set next shows through behind
		// the page.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setBackgroundResource(R.drawable.bg_content);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// If this lookup throws NameNotFoundException, the empty catch below swallows it and
			// no page is loaded.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String version = packageInfo.versionName;

			String file = getResourceAsString(R.raw.about);
			file = file.replace("[[version]]", version);

			// Embed the logo inline as a data URI
			String logo = getResourceAsBase64String(R.drawable.logo);
			file = file.replace("[[logo]]", "data:image/png;base64," + logo);

			webview.loadDataWithBaseURL("http://www.flashdeck.example/", file, "text/html", "utf-8", null);
		}
		catch (PackageManager.NameNotFoundException e) {
		}
	}
}
