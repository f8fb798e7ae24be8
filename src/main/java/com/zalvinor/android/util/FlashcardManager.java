/*
 * Keeps the flashcard screen's state in one shared object and picks which FlashcardHandler moves
 * through the cards: default order, shuffle, or review of flagged or mastered cards. getInstance
 * binds it to the calling activity. refresh then loads the card named in that activity's intent
 * extras once per binding, and rereads the shuffle, swap and review flags from Settings on every
 * call. Each enable or disable method writes its flag to Settings and replaces or reconfigures the
 * handler with the current swap value. It then moves the handler to its first or last-opened card.
 */
package com.zalvinor.android.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.zalvinor.android.FlashcardActivity;
import com.zalvinor.android.handler.DefaultHandler;
import com.zalvinor.android.handler.FlashcardHandler;
import com.zalvinor.android.handler.ReviewFlaggedHandler;
import com.zalvinor.android.handler.ReviewMasteredHandler;
import com.zalvinor.android.handler.ShuffleHandler;
import com.zalvinor.android.model.Flashcard;

public class FlashcardManager {
	private static FlashcardManager instance = null;
	private Activity activity;
	/**
	 * Set back to true by setActivity, so refresh loads the card from the intent only on its first
	 * call for each activity.
	 */
	private boolean refreshOnce = true;
	
	private FlashcardHandler handler = new DefaultHandler(this);
	private String id;
	private boolean answer;
	private Flashcard flashcard;

	private boolean reviewFlagged;
	private boolean reviewMastered;
	private boolean shuffle;
	private boolean swap;
	
	private FlashcardManager() { }

	public static FlashcardManager getInstance(Activity activity) {
		if (instance == null)
			instance = new FlashcardManager();
		
		// This runs even when the instance already exists, so a new activity triggers a fresh card
		// load on its next refresh.
		instance.setActivity(activity);
		
		return instance;
	}
	
	public FlashcardManager reset() {
		handler = new DefaultHandler(this);
		return this;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
		refreshOnce = true;
	}
	
	public void refresh() {
		if (refreshOnce) {
			refreshOnce = false;

			// refresh expects the intent extras to hold "flashcard_id", and expects the activity
			// to be a FlashcardActivity.
			Bundle bundle = activity.getIntent().getExtras();
			id = bundle.getString("flashcard_id");
			answer = bundle.getBoolean("flashcard_is_answer", false);
			flashcard = new Flashcard(id);
			flashcard.load((FlashcardActivity) activity, answer);
		}
		
		// The shuffle, swap and review fields are reloaded only here, from the stored preferences.
		SharedPreferences settings = Settings.getSettings();
		shuffle = settings.getBoolean("shuffle", false);
		swap = settings.getBoolean("swap", false);
		reviewFlagged = settings.getBoolean("reviewFlagged", false);
		reviewMastered = settings.getBoolean("reviewMastered", false);
		handler.setSwap(swap);
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public Flashcard getFlashcard() {
		return flashcard;
	}
	
	public FlashcardHandler getHandler() {
		return handler;
	}

	public boolean isAnswer() {
		return answer;
	}

	public boolean isReviewFlagged() {
		return reviewFlagged;
	}

	public boolean isReviewMastered() {
		return reviewMastered;
	}

	public boolean showReviewBar() {
		return reviewFlagged || reviewMastered;
	}

	public boolean isShuffle() {
		return shuffle;
	}
	
	public boolean showReviewFlaggedButton() {
		SQLiteDatabase db = Database.getReadable();
		Cursor result = db.query("flashcards", new String[] { "id" }, "flagged = 1", null, null, null, null);
		int count = result.getCount();
		result.close();
		// For example, with 3 flagged cards and neither review mode on, this returns true. With
		// either review mode active it returns false whatever the count.
		return !reviewFlagged && !reviewMastered && count > 0;
	}
	
	public boolean showReviewMasteredButton() {
		SQLiteDatabase db = Database.getReadable();
		Cursor result = db.query("flashcards", new String[] { "id" }, "mastered = 1", null, null, null, null);
		int count = result.getCount();
		result.close();
		return !reviewFlagged && !reviewMastered && count > 0;
	}
	
	public void enableReviewFlagged() {
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("reviewFlagged", true);
		editor.commit();		

		// setSwap runs before first, so the first card the new handler shows already uses the
		// current swap setting.
		handler = new ReviewFlaggedHandler(this);
		handler.setSwap(swap);
		handler.first();
	}
	
	public void enableReviewMastered() {
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("reviewMastered", true);
		editor.commit();		

		handler = new ReviewMasteredHandler(this);
		handler.setSwap(swap);
		handler.first();
	}
	
	public void disableReviewBar() {
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("reviewFlagged", false);
		editor.putBoolean("reviewMastered", false);
		editor.commit();		

		// Leaving review goes back to shuffle when it is on. Otherwise a default handler restores
		// its saved position instead of starting at the first card.
		if (shuffle) {
			handler = new ShuffleHandler(this);
			handler.setSwap(swap);
			handler.first();
		} else {
			handler = new DefaultHandler(this);
			handler.setSwap(swap);
			((DefaultHandler) handler).restore();
		}
	}
	
	public void enableShuffle() {
		shuffle = true;
		
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("shuffle", true);
		editor.commit();		
		
		handler = new ShuffleHandler(this);
		handler.setSwap(swap);
		handler.first();
	}
	
	public void disableShuffle() {
		shuffle = false;

		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("shuffle", false);
		editor.commit();		

		if (reviewFlagged)
			handler = new ReviewFlaggedHandler(this);
		else
			handler = new DefaultHandler(this);

		handler.setSwap(swap);
		handler.lastOpened();
	}
	
	public void enableSwap() {
		swap = true;
		
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("swap", true);
		editor.commit();
		
		// The current handler is kept, not replaced. Only its swap flag changes before lastOpened
		// is called.
		handler.setSwap(true);
		handler.lastOpened();
	}
	
	public void disableSwap() {
		swap = false;
		
		SharedPreferences.Editor editor = Settings.getEditor();
		editor.putBoolean("swap", false);
		editor.commit();
		
		handler.setSwap(false);
		handler.lastOpened();
	}
}
