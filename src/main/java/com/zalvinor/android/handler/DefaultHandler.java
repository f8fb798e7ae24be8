/*
 * Walks the cards not yet mastered in ascending local id, showing each card's first and then
 * second side as set by swap. Each move runs a one-row query for the neighbouring card and opens
 * it with startFlashcard, which here also saves the position so restore can reopen it. Going past
 * the last card leads to the after page, and first() shows the empty screen when no cards are left
 * to study.
 */
package com.zalvinor.android.handler;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;
import com.zalvinor.android.util.Settings;

public class DefaultHandler extends FlashcardHandler {

    public DefaultHandler(FlashcardManager manager) {
        super(manager);
    }

    /**
     * metaAnswer is true while the second side shows; then back flips to the first side of the
     * same card. Otherwise it opens the previous unmastered card on its second side: with swap
     * off, from the front of card 5 it opens card 3 (the nearest lower id) with answer true. On
     * the first side of the first card nothing happens.
     */
    @Override
    public void back() {
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id < " + order, null, null, null, "id DESC", "1");
        boolean next = cursor.moveToNext();

        if (next || metaAnswer) {
            if (! metaAnswer) {
                order = cursor.getInt(cursor.getColumnIndex("id"));
            }
            startFlashcard(order, !answer);
        }
        cursor.close();
    }

    /**
     * The mirror of back: from the first side it flips to the second side of the same card, and
     * from the second side it opens the next unmastered card on its first side. When no card is
     * left it shows the after page. With swap on, answer true is the first side, so the flips run
     * the other way.
     */
    @Override
    public void next() {
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id > " + order, null, null, null, "id ASC", "1");
        boolean next = cursor.moveToNext();

        if (next || !metaAnswer) {
            if (metaAnswer) {
                order = cursor.getInt(cursor.getColumnIndex("id"));
            }
            startFlashcard(order, !answer);
        } else {
            showAfterPage();
        }
        cursor.close();
    }

    /**
     * Jumps to the next unmastered card whatever side is showing, opening it on its first side, or
     * shows the after page at the end.
     */
    @Override
    public void skip() {
        int order = manager.getFlashcard().getOrder();
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id > " + order, null, null, null, "id ASC", "1");
        boolean next = cursor.moveToNext();

        if (next) {
            order = cursor.getInt(cursor.getColumnIndex("id"));
            startFlashcard(order, metaFalse());
        } else {
            showAfterPage();
        }
        cursor.close();
    }

    /**
     * Backward jump, opening the card on its first side; on the first card nothing happens.
     */
    @Override
    public void skipBack() {
        int order = manager.getFlashcard().getOrder();
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id < " + order, null, null, null, "id DESC", "1");
        boolean previous = cursor.moveToNext();

        if (previous) {
            order = cursor.getInt(cursor.getColumnIndex("id"));
            startFlashcard(order, metaFalse());
        }
        cursor.close();
    }

    @Override
    public void first() {
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0", null, null, null, "id ASC", "1");
        cursor.moveToNext();

        // The row is read only when the count shows one exists.
        if (cursor.getCount() > 0) {
            int order = cursor.getInt(cursor.getColumnIndex("id"));
            startFlashcard(order, metaFalse());
        } else {
            startEmpty();
        }
        cursor.close();
    }

    /**
     * Reopens the card and side saved by startFlashcard, defaulting to id 1 on answer false; if
     * that card no longer exists or is now mastered, it falls back to first().
     */
    public void restore() {
        SharedPreferences settings = Settings.getSettings();
        int order = settings.getInt("default_handler_flashcard_order", 1);
        boolean answer = settings.getBoolean("default_handler_flashcard_is_answer", false);

        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, "mastered = 0 AND id = " + Integer.toString(order), null, null, null, "id ASC", "1");

        if (cursor.getCount() > 0) {
            startFlashcard(order, answer);
        } else {
            first();
        }
        cursor.close();
    }

    @Override
    public int getCount() {
        // Counts every card, mastered or not, unlike the navigation queries.
        SQLiteDatabase database = Database.getReadable();
        Cursor cursor = database.query("flashcards", null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    protected void startFlashcard(int order, boolean answer) {
        // The position is saved under this handler's own keys before the base method opens the
        // card, so restore comes back here even after another mode has updated last_opened_order.
        SharedPreferences.Editor editor = Settings.getEditor();
        editor.putInt("default_handler_flashcard_order", order);
        editor.putBoolean("default_handler_flashcard_is_answer", answer);
        editor.commit();

        super.startFlashcard(order, answer);
    }

}
