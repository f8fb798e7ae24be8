/*
 * Parses a server payload of flashcard ids, category pairs and an expiry stamp into Flashcard
 * objects, then stores them in the flashcards and categories tables. Construction compares the
 * payload's timeout with the stored one and wipes both tables when the payload's is newer. The
 * static save fills the tables only while both are still empty. save reports progress through the
 * DataTask set with setTask, so a task must be attached before it runs.
 */
package com.zalvinor.android.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.R;
import com.zalvinor.android.task.DataTask;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import java.util.Vector;

public class FlashcardList extends Vector<Flashcard> {
    
    private static final long serialVersionUID = 1L;

    private DataTask task;
	
	private String categoryString;
    
	public void setTask(DataTask task) {
	    this.task = task;
	}
	
	public DataTask getTask() {
	    return task;
	}
	
    public String getCategoryString() {
		return categoryString;
	}

	/**
	 * Expects "ids%%%%categories%%%%timeout" with the ids joined by "%%". Fewer than three parts
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric timeout throws
	 * NumberFormatException.
	 */
	public FlashcardList(String payload) {
    		// Split the flashcard IDs, the categories and the timeout.
    		String[] parts = payload.split("%%%%");
    		String data = parts[0];
    		categoryString = parts[1];
    		String timeoutString = parts[2];
    		
    		// Split the flashcard IDs.
    		String[] fids = data.split("%%");
    		
    		long timeout = Long.parseLong(timeoutString, 10);
    		// Runs before any card is built, so stale rows are gone before this list can be saved.
    		checkExpired(timeout);
    		
    		for (int i = 0; i < fids.length; i++) {
    		    try {
    		        // Ids that do not parse as integers are skipped; valid ones are still kept as
    		        // strings.
    		        Integer.parseInt(fids[i], 10);
    		    	add(new Flashcard(i, fids[i]));
    		    	
                } catch (NumberFormatException e) {}
	    }
    }

    public FlashcardList() {}
    
    public static void save(FlashcardList flashcards) {
        
        // Skipped when either table holds rows, so a list whose timeout was not newer than the
        // stored one leaves existing data untouched.
        if (isEmptyStorage()) {
            SQLiteDatabase db = Database.getWriteable();
            db.beginTransaction();
            try {
            
                // Create new entries for each flashcard.
                flashcards.getTask().updateProgress(0, R.string.label_fetching_flashcards);
                DatabaseUtils.InsertHelper flashcardInserter = new DatabaseUtils.InsertHelper(db, "flashcards");
            
                for (int i = 0; i < flashcards.size(); i++) {
                    flashcardInserter.prepareForInsert();
                    flashcardInserter.bind(flashcardInserter.getColumnIndex("server_id"), flashcards.elementAt(i).getId());
                    flashcardInserter.execute();
                    // Percentage done: with three cards the steps report 33, 66 and 100.
                    int status = ((i + 1) * 100) / flashcards.size();
                    flashcards.getTask().updateProgress(status, R.string.label_fetching_flashcards);
                }
                flashcardInserter.close();
            
                // Add categories.
                String[] cArray = flashcards.getCategoryString().split("%%");
            
                int n = cArray.length / 2;
                int[] orders = new int[n];
                int[] levels = new int[n];
                String[] labels = new String[n];
            
                for (int i = 0; i < n; i++) {
                    labels[i] = cArray[i * 2];
                    // Shifted up by one because getCategory compares forder against flashcard row
                    // ids.
                    orders[i] = (Integer.parseInt(cArray[i * 2 + 1], 10) + 1);
                }
            
                // Determine level by duplicate orders.
                for (int i = 0; i < n - 1; i++) {
                    // A label that shares its order with the next label is level 1, otherwise
                    // level 2. For example, A 0, B 0, C 3 give orders 1, 1, 4 and levels 1, 2, 2.
                    levels[i] = orders[i] == orders[i + 1] ? 1 : 2;
                }
            
                // The final label is always on level 2.
                if (n > 0) {
                    levels[n - 1] = 2;
                }
            
                flashcards.getTask().updateProgress(0, R.string.label_fetching_categories);
                DatabaseUtils.InsertHelper categoryInserter = new DatabaseUtils.InsertHelper(db, "categories");
            
                for (int i = 0; i < n; i++) {
                    categoryInserter.prepareForInsert();
                    categoryInserter.bind(categoryInserter.getColumnIndex("title"), labels[i]);
                    categoryInserter.bind(categoryInserter.getColumnIndex("forder"), orders[i]);
                    categoryInserter.bind(categoryInserter.getColumnIndex("level"), levels[i]);
                    categoryInserter.execute();
                    int status = ((i + 1) * 100) / n;
                    flashcards.getTask().updateProgress(status, R.string.label_fetching_categories);
                }
                categoryInserter.close();
            
                // Any exception before this point makes endTransaction roll back every insert,
                // which leaves both tables empty so a later save starts over.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }    
    }
    
    private void checkExpired(long timeout) {
        SharedPreferences settings = Settings.getSettings();
        long time = settings.getLong("timeout", -1);
        
        // A missing key reads as -1 and counts as expired. Both tables are then cleared and the
        // new timeout stored, so isEmptyStorage will allow save.
        if (time == -1 || time < timeout) {
            SQLiteDatabase db = Database.getWriteable();
            db.delete("flashcards", null, null);

            db.delete("categories", null, null);
            
            SharedPreferences.Editor editor = Settings.getEditor();
            editor.putLong("timeout", timeout);
            editor.commit();
        }
    }
    
    private static boolean isEmptyStorage() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, null, null, null, null, null);
        int flashcardCount = cur.getCount();
        cur.close();
        
        cur = db.query("categories", null, null, null, null, null, null);
        int categoryCount = cur.getCount();
        cur.close();
        
        return flashcardCount == 0 && categoryCount == 0;
    }

    public static int getTotalFlashcardCount() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, null, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
    
    public static int getEmptyFlashcardCount() {
        SQLiteDatabase db = Database.getReadable();
        // Counts rows still missing a question or an answer; the ordering does not affect the
        // count.
        Cursor cur = db.query("flashcards", null, "question IS NULL OR answer IS NULL", null, null, null, "id ASC");
        int count = cur.getCount();
        cur.close();
        return count;
    }

}
