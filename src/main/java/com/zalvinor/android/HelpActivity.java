/*
 * Shows the help page, read from a raw HTML resource, in a transparent WebView over the bg_content
 * background; the back button finishes the activity.
 */
package com.zalvinor.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class HelpActivity extends ZalvinorActivity {

	private Button backButton;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		backButton = (Button)findViewById(R.id.button_back);
		webview = (WebView)findViewById(R.id.webview);

		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setBackgroundResource(R.drawable.bg_content);

		String file = getResourceAsString(R.raw.help);
		// Unlike the About page, this HTML loads with no base URL and no placeholders replaced.
		webview.loadData(file, "text/html", "utf-8");

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
