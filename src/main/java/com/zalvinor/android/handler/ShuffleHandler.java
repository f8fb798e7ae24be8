/*
 * Moves through unmastered flashcards in random order, with each step asking the flashcards table
 * for one random row where mastered = 0 and the row id differs from the current card's
 * Flashcard.getOrder() value. back and next either jump to that random card or flip the current
 * one, depending on what metaAnswer reports for the current side. skip and skipBack always jump,
 * and first draws from all unmastered cards or calls startEmpty when there are none. The class
 * declares no fields, so the current card and side are read from the manager on every call.
 */
package com.zalvinor.android.handler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;

public class ShuffleHandler extends FlashcardHandler {

    public ShuffleHandler(FlashcardManager manager) {
        super(manager);
    }

    @Override
    public void back() {
        // Get a random element.
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, "mastered = 0 AND id <> " + order, null, null, null, "RANDOM()", "1");
        // The id is read only after the getCount check below, because moveToNext leaves an empty
        // result before its first row and getInt would throw there.
        cur.moveToNext();
        
        // Move to a random card, or flip the current card when on its meta answer side.
        if (cur.getCount() > 0 && !metaAnswer) {
            int rand = cur.getInt(cur.getColumnIndex("id"));
            startFlashcard(rand, !answer);
        } else if (metaAnswer) {
            startFlashcard(order, !answer);
        }
        cur.close();
    }

    @Override
    public void skip() {
        // Get a random element.
        int order = manager.getFlashcard().getOrder();
        
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, "mastered = 0 AND id <> " + order, null, null, null, "RANDOM()", "1");
        cur.moveToNext();
        
        // Automatically show the question.
        if (cur.getCount() > 0) {
            int rand = cur.getInt(cur.getColumnIndex("id"));
            startFlashcard(rand, metaFalse());
        }
        cur.close();
    }
    
    @Override
    public void skipBack() {
        skip();
    }

    @Override
    public void next() {
        // Get a random element.
        int order = manager.getFlashcard().getOrder();
        boolean answer = manager.isAnswer();
        boolean metaAnswer = metaAnswer(answer);
        
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, "mastered = 0 AND id <> " + order, null, null, null, "RANDOM()", "1");
        cur.moveToNext();
        
        // Move to a random card from the meta answer side, otherwise flip the current card.
        if (cur.getCount() > 0 && metaAnswer) {
            int rand = cur.getInt(cur.getColumnIndex("id"));
            startFlashcard(rand, !answer);
        } else if (!metaAnswer) {
            startFlashcard(order, !answer);
        }
        cur.close();
    }
    
    @Override
    public void first() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, "mastered = 0", null, null, null, "RANDOM()", "1");
        cur.moveToNext();
        
        if (cur.getCount() > 0) {
            int rand = cur.getInt(cur.getColumnIndex("id"));
            startFlashcard(rand, metaFalse());
        } else {
            startEmpty();
        }
        cur.close();
    }

    @Override
    public int getCount() {
        SQLiteDatabase db = Database.getReadable();
        Cursor cur = db.query("flashcards", null, null, null, null, null, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
    
}
