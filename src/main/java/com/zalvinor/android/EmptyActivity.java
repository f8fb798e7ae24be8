/*
 * Shows an empty-deck page from a raw HTML resource in the flashcard layout. The bottom toolbar,
 * flag and master buttons are hidden, and the review-mastered button is shown. Tapping that button
 * turns on mastered review in the shared FlashcardManager.
 */
package com.zalvinor.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zalvinor.android.util.FlashcardManager;

public class EmptyActivity extends ZalvinorActivity {
	
	private FlashcardManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = FlashcardManager.getInstance(this);

		setContentView(R.layout.flashcard);
		findViewById(R.id.toolbar_bottom).setVisibility(View.GONE);
		findViewById(R.id.flagButton).setVisibility(View.GONE);
		findViewById(R.id.masterButton).setVisibility(View.GONE);
		findViewById(R.id.reviewMasteredButton).setVisibility(View.VISIBLE);		
		WebView webview = (WebView)findViewById(R.id.webview);
		webview.loadDataWithBaseURL("http://www.flashdeck.example/", getResourceAsString(R.raw.empty), "text/html", "utf-8", null);
	}

	public void onReviewMasteredClick(View view) {
		manager.enableReviewMastered();
	}
}
