/*
 * Turns a JSON object that maps page names to content into Page objects, stores them as rows in
 * the pages table, and reads single pages back by name. save reports progress through the DataTask
 * set with setTask. Unlike FlashcardList, save does not check whether the table already holds
 * rows.
 */
package com.zalvinor.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.R;
import com.zalvinor.android.task.DataTask;
import com.zalvinor.android.util.Database;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PageList extends Vector<Page> {

    private static final long serialVersionUID = 1122L;
    
    private DataTask task;
    
    public void setTask(DataTask task) {
        this.task = task;
    }
    
    public DataTask getTask() {
        return this.task;
    }

    public PageList(String map) throws JSONException {
        JSONObject json = new JSONObject(map);
        // Each key becomes a page name with its string value as content, and JSONObject does not
        // guarantee key order.
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            String value = json.getString(key);
            add(new Page(key, value));
        }
    }

    public static void save(PageList pages) {
        SQLiteDatabase db = Database.getWriteable();
        pages.getTask().updateProgress(0, R.string.label_fetching_pages);
        
        // Each insert stands on its own with no transaction, and nothing here removes rows written
        // earlier.
        for (int i = 0; i < pages.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("name", pages.elementAt(i).getName());
            values.put("content", pages.elementAt(i).getContent());
            db.insert("pages", null, values);
            
            // Percentage done, as in FlashcardList: four pages report 25, 50, 75 and 100, and an
            // empty list never reaches the division.
            int status = ((i + 1) * 100) / pages.size();
            pages.getTask().updateProgress(status, R.string.label_fetching_pages);
        }
    }
    
    public static boolean empty() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("pages", null, null, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count == 0;
    }
    
    /**
     * Precondition: a page with this name must exist, since getString on an empty cursor throws.
     * With several matches, the first row returned is used.
     */
    public static Page load(String pageID) {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("pages", null, "name = ?", new String[] { pageID }, null, null, null);
        cur.moveToNext();
        String content = cur.getString(cur.getColumnIndex("content"));
        cur.close();
        return new Page(pageID, content);
    }

}
