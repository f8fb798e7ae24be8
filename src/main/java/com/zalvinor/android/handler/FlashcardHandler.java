/*
 * Base class for the flashcard navigation modes, which work on the local flashcards table.
 * Subclasses pick which rows to walk and how each move goes. This class turns a local row id into
 * a server id and opens FlashcardActivity, the after page or the empty screen, each time finishing
 * the current activity. swap decides which side of a card is shown first.
 */
package com.zalvinor.android.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.EmptyActivity;
import com.zalvinor.android.FlashcardActivity;
import com.zalvinor.android.PageActivity;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;
import com.zalvinor.android.util.Settings;

public abstract class FlashcardHandler {

    protected FlashcardManager manager;
    /**
     * When true, cards open on their answer side and the question comes second; set through
     * setSwap.
     */
    protected boolean swap = false;

    public FlashcardHandler(FlashcardManager manager) {
        this.manager = manager;
    }

    public abstract void back();
    public abstract void next();
    public abstract void first();
    public abstract void skip();
    public abstract void skipBack();
    public abstract int getCount();

    public void setSwap(boolean set) {
        swap = set;
    }

    /**
     * Returns answer XOR swap, true when the second side is showing: with swap on and answer true,
     * it gives false because that card is on its first side.
     */
    protected boolean metaAnswer(boolean answer) {
        // If swapping, you want to go from the current answer to the next "other" answer
        if (swap) {
            answer = !answer;
        }

        return answer;
    }

    protected boolean metaFalse() {
        // Either you're not swapping, in which case you want to compare from false
        // or you're swapping, in which case you actually want answer

        return swap;
    }

    /**
     * Records the card as last opened, then looks up its server_id by local id and opens it; the
     * row is read without a count check, so order must exist in the table.
     */
    protected void startFlashcard(int order, boolean answer) {
        SharedPreferences.Editor editor = Settings.getEditor();
        editor.putInt("last_opened_order", order);
        editor.putBoolean("last_opened_answer", answer);
        editor.commit();

        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", new String[] {"server_id"}, "id = " + Integer.toString(order), null, null, null, null);
        cursor.moveToNext();
        String id = cursor.getString(cursor.getColumnIndex("server_id"));
        startFlashcard(id, answer);
        cursor.close();
    }

    /**
     * Passes the server id and side to FlashcardActivity and finishes the current activity, so
     * each move replaces the screen instead of stacking another on top.
     */
    protected void startFlashcard(String id, boolean answer) {
        Activity activity = manager.getActivity();
        Intent intent = new Intent(activity, FlashcardActivity.class);
        intent.putExtra("flashcard_id", id);
        intent.putExtra("flashcard_is_answer", answer);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Reopens the card saved by the last startFlashcard call, defaulting to id 1 on answer false.
     */
    public void lastOpened() {
        SharedPreferences settings = Settings.getSettings();
        int order = settings.getInt("last_opened_order", 1);
        boolean answer = settings.getBoolean("last_opened_answer", false);
        startFlashcard(order, answer);
    }

    public void open(int order) {
        SQLiteDatabase database = Database.getReadable();
        // Opens an unmastered card whose id is at least order, on its first side, or the after
        // page when none matches; this filter applies in every subclass.
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id >= " + Integer.toString(order), null, null, null, null, "1");
        cursor.moveToNext();

        if (cursor.getCount() > 0) {
            startFlashcard(cursor.getInt(cursor.getColumnIndex("id")), metaFalse());
        } else {
            showAfterPage();
        }
        cursor.close();
    }

    public void showAfterPage() {
        Activity activity = manager.getActivity();
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("page", "after");
        activity.startActivity(intent);
        activity.finish();
    }

    public void startEmpty() {
        Activity activity = manager.getActivity();
        activity.startActivity(new Intent(activity, EmptyActivity.class));
        activity.finish();
    }

}
