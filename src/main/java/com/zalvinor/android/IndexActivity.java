/*
 * Lists categories in id order, prefixing every title whose level is not 1. A tap looks up that
 * category's lowest forder by level and title, and the handler opens it. Close returns to the last
 * opened card.
 */
package com.zalvinor.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;

/**
 * Lists the flashcard categories; subcategories are shown with a prefix.
 */
public class IndexActivity extends ZalvinorListActivity {

	private static final String PREFIX = " - ";
	private String[] items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		SQLiteDatabase db = Database.getReadable();
		Cursor cursor = db.query("categories", null, null, null, null, null, "id ASC");

		String[] tmp = new String[cursor.getCount()];
		int level = 0;
		int j = 0;
		// A row directly following a level 1 row is not listed
		while(cursor.moveToNext()) {
			// The row right after a level-1 row is skipped, but its level is still read. So for
			// levels 1, 2, 2, the first and third titles are listed.
			if(level == 1) {
				level = cursor.getInt(cursor.getColumnIndex("level"));
				continue;
			}
			level = cursor.getInt(cursor.getColumnIndex("level"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			if(level != 1) {
				title = PREFIX + title;
			}
			tmp[j++] = title;
		}
		cursor.close();

		// tmp was sized for every row, so only the j filled entries are copied.
		items = new String[j];
		for(int i=0; i<items.length; i++) {
			items[i] = tmp[i];
		}
		setListAdapter(new ArrayAdapter<>(this, R.layout.menu_item, R.id.list_content, items));
	}

	public void onCloseClick(View view) {
		FlashcardManager.getInstance(this).getHandler().lastOpened();
	}

	public void onListItemClick(ListView parent, View view, int position, long id) {
		String title;
		// A prefixed item is searched as level 2 with the prefix removed, and any other item as
		// level 1.
		int level = items[position].startsWith(PREFIX) ? 2 : 1;

		if(items[position].startsWith(PREFIX)) {
			title = items[position].substring(PREFIX.length());
		}
		else {
			title = items[position];
		}

		SQLiteDatabase db = Database.getReadable();
		Cursor cursor = db.query("categories", null, "level = " + level + " AND title = ?", new String[] { title }, null, null, "forder ASC");
		cursor.moveToNext();
		int order = cursor.getInt(cursor.getColumnIndex("forder"));
		cursor.close();

		FlashcardManager.getInstance(this).getHandler().open(order);
	}	
}
