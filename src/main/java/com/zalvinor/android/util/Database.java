/*
 * Opens the app's single SQLite database through one lazily created helper, which reads the
 * Context that setContext stored, so setContext must run before the first getInstance,
 * getWriteable or getReadable call. onCreate builds the two base tables and then runs every
 * upgrade step from version 1. A fresh install and an upgraded install therefore end with the same
 * schema.
 */
package com.zalvinor.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
	private static final String NAME = "zalvinor";
	private static final int VERSION = 5;

	/**
	 * Created on the first getInstance call and then shared by every caller in the process.
	 */
	private static Database instance = null;
	private static Context context = null;

	private Database() {
		// The static context is read only here, so calling setContext after the instance exists
		// does not change the helper's context.
		super(context, NAME, null, VERSION);
	}

	public static void setContext(Context currentContext) {
		context = currentContext;
	}

	public static Database getInstance() {
		if (instance == null)
			instance = new Database();

		return instance;
	}

	public static SQLiteDatabase getWriteable() {
		// SQLiteOpenHelper opens or creates the file on this call and runs onCreate or onUpgrade
		// when the stored version differs from VERSION.
		return getInstance().getWritableDatabase();
	}

	public static SQLiteDatabase getReadable() {
		return getInstance().getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE flashcards(id INTEGER PRIMARY KEY, server_id VARCHAR(10) NOT NULL, question TEXT, answer TEXT, flagged INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY, title VARCHAR(100) NOT NULL, forder INTEGER NOT NULL, level INTEGER NOT NULL)");
		
		// Passing 1 as the old version runs steps 2 to 5. For example, a fresh install also gets
		// the cookies table, the mastered column and the pages table.
		upgradeDatabase(db, 1, VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeDatabase(db, oldVersion, newVersion);
	}
	
	/**
	 * Each step runs only when oldVersion is below the version that added it, in ascending order.
	 * For example, upgrading from 3 runs only steps 4 and 5. A new step also needs VERSION raised.
	 */
	private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2)
			db.execSQL("CREATE TABLE cookies(id INTEGER PRIMARY KEY, expired_at INTEGER, domain VARCHAR(100), name VARCHAR(200), path VARCHAR(200), value VARCHAR(255))");

		if (oldVersion < 3)
			db.execSQL("ALTER TABLE flashcards ADD COLUMN mastered INTEGER NOT NULL DEFAULT 0");
		
		if (oldVersion < 4)
			db.delete("flashcards", "server_id = ? OR server_id = ?", new String[] { "after", "before" });

		if (oldVersion < 5)
			db.execSQL("CREATE TABLE pages(id INTEGER PRIMARY KEY, name VARCHAR(100) NOT NULL, content TEXT)");
	}
}
