/*
 * Walks only cards with flagged = 1, in ascending local id, flipping sides by the same rules as
 * the default mode. Unlike that mode, it saves no position of its own, and its moves never show
 * the after or empty page. At either end of the flagged set, a move that would leave the set does
 * nothing.
 */
package com.zalvinor.android.handler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;

public class ReviewFlaggedHandler extends FlashcardHandler {

    public ReviewFlaggedHandler(FlashcardManager manager) {
        super(manager);
    }

    @Override
    public void back() {
        // On the second side, back flips to the first side of the same card; on the first side it
        // opens the previous flagged card on its second side, or does nothing when there is none.
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1 AND id < " + order, null, null, null, "id DESC", "1");
        boolean next = cursor.moveToNext();

        if (next || metaAnswer) {
            if (! metaAnswer) {
                order = cursor.getInt(cursor.getColumnIndex("id"));
            }
            startFlashcard(order, !answer);
        }
        cursor.close();
    }

    @Override
    public void next() {
        // From the first side, next flips to the second side of the same card; from the second
        // side it opens the next flagged card on its first side. With swap off: card 4 front, card
        // 4 back, then card 9 front if 9 is the next flagged id. After the second side of the last
        // flagged card, nothing happens.
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1 AND id > " + order, null, null, null, "id ASC", "1");
        boolean next = cursor.moveToNext();

        if (next || !metaAnswer) {
            if (metaAnswer) {
                order = cursor.getInt(cursor.getColumnIndex("id"));
            }
            startFlashcard(order, !answer);
        }
        cursor.close();
    }

    @Override
    public void skip() {
        // Opens the next flagged card on its first side whatever side is showing; at the last one
        // nothing happens.
        int order = manager.getFlashcard().getOrder();
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1 AND id > " + order, null, null, null, "id ASC", "1");
        boolean next = cursor.moveToNext();

        if (next) {
            order = cursor.getInt(cursor.getColumnIndex("id"));
            startFlashcard(order, metaFalse());
        }
        cursor.close();
    }

    @Override
    public void skipBack() {
        // Opens the previous flagged card on its first side, if there is one.
        int order = manager.getFlashcard().getOrder();
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1 AND id < " + order, null, null, null, "id DESC", "1");
        boolean previous = cursor.moveToNext();

        if (previous) {
            order = cursor.getInt(cursor.getColumnIndex("id"));
            startFlashcard(order, metaFalse());
        }
        cursor.close();
    }

    @Override
    public void first() {
        // Opens the lowest-id flagged card on its first side; the row is read without a count
        // check.
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1", null, null, null, "id ASC", "1");
        cursor.moveToNext();
        int order = cursor.getInt(cursor.getColumnIndex("id"));
        startFlashcard(order, metaFalse());
        cursor.close();
    }

    @Override
    public int getCount() {
        // Counts only flagged cards, the set this mode walks.
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "flagged = 1", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
