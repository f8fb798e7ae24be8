/*
 * Wraps one flashcard row, found by its server_id, caching its flagged and mastered columns and
 * writing each toggle straight back to the flashcards table. The positional queries take their row
 * id from getOrder and use it to count flagged or mastered rows up to or after this card, and to
 * find the category whose forder covers it. Both toggles keep flagged and mastered mutually
 * exclusive in the cache and in the row.
 */
package com.zalvinor.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvinor.android.FlashcardActivity;
import com.zalvinor.android.R;
import com.zalvinor.android.task.FlashcardTask;
import com.zalvinor.android.util.Database;

import java.io.Serializable;

public class Flashcard implements Serializable {

    private static final long serialVersionUID = 1L;

    // Values
    private String id;
    private boolean flagged = false;
    private boolean mastered = false;

    /**
     * The order argument is not stored and no refresh runs, so both flags read false until refresh
     * or a getter loads them.
     */
    public Flashcard(int order, String id) {
        this.id = id;
    }
    
    public Flashcard(String id) {
        this.id = id;
        refresh();
    }
    
    public void refresh() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, "server_id = ?", new String[] { id }, null, null, null);
        // When no row has this server_id, the cached flags keep their current values.
        if (cur.moveToNext()) {
            flagged = cur.getInt(cur.getColumnIndex("flagged")) != 0;
            mastered = cur.getInt(cur.getColumnIndex("mastered")) != 0;
        }
        cur.close();
    }
    
    public String getId() {
        return id;
    }

    /**
     * Sets only the cached field, and nothing is written to the table.
     */
    public void setFlagged(boolean f) {
        flagged = f;
    }
    
    /**
     * Re-reads the row on every call, so the result follows the table rather than any earlier
     * setter call.
     */
    public boolean getMastered() {
        refresh();
        return mastered;
    }

    public boolean getFlagged() {
        refresh();
        return flagged;
    }
    
    public void toggleFlagged() {
        // Toggles the cached value, which matches the table only as of the last refresh. For
        // example, a row stored as mastered = 1, flagged = 0 becomes flagged = 1, mastered = 0.
        flagged = !flagged;

        SQLiteDatabase db = Database.getWriteable();
        ContentValues values = new ContentValues();
        values.put("flagged", flagged ? 1 : 0);
        
        // If flagged is true, then mastered must be false.
        if (flagged) {
            mastered = false;
            values.put("mastered", 0);
        }
        
        db.update("flashcards", values, "server_id = ?", new String[] { id });
    }
    
    public void toggleMastered() {
        mastered = !mastered;
        
        SQLiteDatabase db = Database.getWriteable();
        ContentValues values = new ContentValues();
        values.put("mastered", mastered ? 1 : 0);
        
        // If mastered is true, then flagged must be false.
        if (mastered) {
            flagged = false;
            values.put("flagged", 0);
        }

        db.update("flashcards", values, "server_id = ?", new String[] { id });
    }
    
    /**
     * Passes FlashcardTask the test id string resource, the server id, and "1" for the answer side
     * or "0" for the question side. Any exception is logged by its message instead of propagating.
     */
    public void load(FlashcardActivity activity, boolean answer) {
        try {
            String testId = activity.getString(R.string.test_id);
            FlashcardTask ft = new FlashcardTask(activity);
        
            ft.execute(testId, id, answer ? "1" : "0");
        } catch (Exception e) {
            Log.i("zalvinor", e.getMessage());
        }
    }
    
    /**
     * Precondition: a row with this server_id must exist, otherwise getInt on the empty cursor
     * throws.
     */
    public int getOrder() {
        SQLiteDatabase db = Database.getReadable();
        String[] columns = new String[] { "id" };
        String where = "server_id = ?";
        String[] args = new String[] { id };
        Cursor cur = db.query("flashcards", columns, where, args, null, null, null);
        cur.moveToNext();

        int order = cur.getInt(cur.getColumnIndex("id"));
        cur.close();
        return order;
    }

    /**
     * Counts flagged rows whose id is at most this card's, which gives its 1-based position among
     * flagged cards when it is flagged itself. For example, flagged ids 2, 5 and 9 with this card
     * at 5 give 2.
     */
    public int getFlaggedOrder() {
        SQLiteDatabase db = Database.getReadable();
        String where = "flagged = 1 AND id <= " + getOrder();
        Cursor cur = db.query("flashcards", null, where, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }

    public int getMasteredOrder() {
        SQLiteDatabase db = Database.getReadable();
        String where = "mastered = 1 AND id <= " + getOrder();
        Cursor cur = db.query("flashcards", null, where, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
    
    /**
     * Picks the category at the given level with the greatest forder not above this card's row id.
     * For example, level 1 categories at forder 1 and 10 give the first one for row id 7.
     */
    public String getCategory(int level) {
        int order = getOrder();
        SQLiteDatabase db = Database.getReadable();
        
        String[] columns = new String[] { "title" };
        String where = "level = " + level + " AND forder <= " + order;
        Cursor cur = db.query("categories", columns, where, null, null, null, "forder DESC", "1");
        cur.moveToNext();
        
        String category = "";
        
        try {
            category = cur.getString(cur.getColumnIndex("title"));
            
        // No matching category leaves the title empty.
        } catch (CursorIndexOutOfBoundsException e) {}
        
        cur.close();
        return category;
    }
    
    /**
     * Returns true when no flagged row follows this one by id, even if this card is not flagged.
     */
    public boolean isLastFlagged() {
        SQLiteDatabase db = Database.getReadable();
        String where = "flagged = 1 AND id > " + getOrder();
        Cursor cur = db.query("flashcards", null, where, null, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count == 0;
    }
    
    public boolean isLastMastered() {
        SQLiteDatabase db = Database.getReadable();
        String where = "mastered = 1 AND id > " + getOrder();
        Cursor cur = db.query("flashcards", null, where, null, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count == 0;
    }

}
