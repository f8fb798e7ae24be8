package com.zalvinor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zalvinor.android.model.Page;
import com.zalvinor.android.model.PageList;
import com.zalvinor.android.util.FlashcardManager;

/**
 * The simple webview to display "pages". The first-run flow passes through this activity.
 */
public class PageActivity extends ZalvinorActivity {
	
	private WebView webview;

	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		
		// use the page.xml layout
		setContentView(R.layout.page);
		
		// load the page for the webview
		Bundle extras = getIntent().getExtras();
		// The extra must name a page known to PageList and match a layout id "layout_<page>"
		// (navigation, before or after). Without that, the view lookup below returns null.
		String page = extras.getString("page");
		
		Page pageModel = PageList.load(page);
		
		// show the page navigation
		findViewById("layout_" + page).setVisibility(View.VISIBLE);
		
		// load the template
		String template = getResourceAsString(R.raw.flashcard);
		
		// Every occurrence of the placeholder in the flashcard template is replaced with the
		// page's content.
		template = template.replace("[[content]]", pageModel.getContent());
		
		// load the page into the webview
		webview = (WebView) findViewById(R.id.webview);
		
		// The fixed base URL gives relative references inside the content something to resolve
		// against.
		webview.loadDataWithBaseURL("http://www.flashdeck.example/", template, "text/html", "utf-8", null);
	}
	
	public void onNavigationNextClick(View view){
		
		Intent showPage = new Intent(this, PageActivity.class);
		// First-run order: navigation, then before, then DownloadActivity in startup mode.
		showPage.putExtra("page", "before");
	    startActivity(showPage);
	    // Finishing keeps only one page of the flow on the back stack, so Back does not step
	    // through earlier pages.
	    finish();
	}
	
	public void onBeforeBackClick(View view){

		Intent showPage = new Intent(this, PageActivity.class);
		showPage.putExtra("page", "navigation");
	    startActivity(showPage);
	    finish();
	}
	
	public void onBeforeNextClick(View view){
		
		Intent showDownload = new Intent(this, DownloadActivity.class);
		showDownload.putExtra("mode", "startup");
	    startActivity(showDownload);
	    finish();
	}
	
	// after reviewing the flashcards, call this method to "reset"
	public void onAfterDoneClick(View view){
		
		FlashcardManager fm = FlashcardManager.getInstance(this);
		fm.reset().getHandler().first();
	}
}
