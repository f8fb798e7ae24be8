/*
 * Robolectric tests that drive the study screens by clicking their buttons and checking the card
 * each click leads to. They follow one card to the next with the StandIn helpers and check flags,
 * mastery and options through Flashcard, Database and Settings. The database and settings hold
 * that state between screens, and each test begins by calling StandIn.reset.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinor.android.model.Flashcard;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A card is identified by its launching intent's "flashcard_id" extra, which is null if the
     * extra is absent.
     */
    private static String id(Activity card) {
        return card.getIntent().getStringExtra("flashcard_id");
    }

    /**
     * Returns the card screen StandIn.card finds after the click, so a test carries on with the
     * new screen rather than the old one.
     */
    private static FlashcardActivity press(FlashcardActivity card, int button) throws Exception {
        card.findViewById(button).performClick();
        return StandIn.card(card);
    }

    @Test
    public void nextShowsAnswerThenNextCardWithImageInlined() throws Exception {
        FlashcardActivity card = StandIn.study();
        assertTrue(StandIn.shown(card).contains("basic unit of life"));
        assertEquals("1 of 6", text(card, R.id.label_counter));
        assertEquals("Cells", text(card, R.id.category));

        // The first Next turns the same card to its answer; only the second Next moves to card 2,
        // which raises the counter to "2 of 6".
        card = press(card, R.id.nextButton);
        assertTrue(StandIn.shown(card).contains("The cell."));

        card = press(card, R.id.nextButton);
        assertTrue(StandIn.shown(card).contains("<img src=\"data:image/png;base64,iVBOR"));
        assertEquals("2 of 6", text(card, R.id.label_counter));

        // Card 106 is opened directly on its answer side; Next there leaves the cards for the page
        // named "after".
        card = Robolectric.buildActivity(FlashcardActivity.class, new Intent(RuntimeEnvironment.getApplication(), FlashcardActivity.class)
                .putExtra("flashcard_id", "106").putExtra("flashcard_is_answer", true)).setup().get();
        card.findViewById(R.id.nextButton).performClick();
        assertEquals("after", StandIn.next(card, PageActivity.class).getIntent().getStringExtra("page"));
    }

    @Test
    public void flagAndMasterStayExclusiveAndReviewShowsOnlyThoseCards() throws Exception {
        FlashcardActivity card = StandIn.study();
        List<Cursor> cursors = StandIn.cursors();
        // Flagging saves the flag for card 101 and reveals the review-flagged button. The cursor
        // check then needs at least one recorded cursor, all of them closed.
        card.findViewById(R.id.flagButton).performClick();
        assertTrue(new Flashcard("101").getFlagged());
        assertEquals(View.VISIBLE, card.findViewById(R.id.reviewFlaggedButton).getVisibility());
        assertFalse(cursors.isEmpty());
        assertTrue(cursors.stream().allMatch(Cursor::isClosed));

        // Mastering moves on to card 102 and clears card 101's flag, so a card is never both
        // flagged and mastered.
        card = press(card, R.id.masterButton);
        assertEquals("102", id(card));
        assertTrue(new Flashcard("101").getMastered());
        assertFalse(new Flashcard("101").getFlagged());

        card.findViewById(R.id.flagButton).performClick();
        // Only 102 is flagged now, so the review holds one card: "1 of 1".
        card = press(card, R.id.reviewFlaggedButton);
        assertEquals("102", id(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.review_bar).getVisibility());
        assertEquals("Reviewing flagged flashcards", text(card, R.id.review_bar_title));
        assertEquals("1 of 1", text(card, R.id.label_counter));

        // Leaving the review stays on card 102 and hides the review bar.
        card = press(card, R.id.backToFlashcardsButton);
        assertEquals("102", id(card));
        assertEquals(View.GONE, card.findViewById(R.id.review_bar).getVisibility());

        card = press(card, R.id.reviewMasteredButton);
        assertEquals("101", id(card));
        assertEquals("Reviewing mastered flashcards", text(card, R.id.review_bar_title));
    }

    private static MenuActivity menu(FlashcardActivity card) throws Exception {
        card.findViewById(R.id.menuButton).performClick();
        return StandIn.next(card, MenuActivity.class);
    }

    @Test
    public void shuffleFromMenuDrawsUnmasteredCardsAndShowsMark() throws Exception {
        FlashcardActivity card = StandIn.study();
        // Once every card except 104 is mastered, shuffle can only draw 104, so the random draw
        // gives a fixed result.
        Database.getWriteable().execSQL("UPDATE flashcards SET mastered = 1 WHERE server_id <> '104'");
        MenuActivity menu = menu(card);
        // The menu item is picked by its label prefix, and the check mark added to its label shows
        // the option is on.
        assertEquals("Shuffle flashcards \u2714", StandIn.choose(menu, "Shuffle").getText().toString());
        assertTrue(Settings.getSettings().getBoolean("shuffle", false));

        card = StandIn.card(menu);
        assertEquals("104", id(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_shuffle).getVisibility());
    }

    @Test
    public void otherSideFirstShowsAnswerFirst() throws Exception {
        MenuActivity menu = menu(StandIn.study());
        assertEquals("Study other side first \u2714", StandIn.choose(menu, "Study").getText().toString());
        // With the other side first, skipping to card 102 shows its answer text before its
        // question.
        FlashcardActivity card = press(StandIn.card(menu), R.id.skipButton);
        assertEquals("102", id(card));
        assertTrue(StandIn.shown(card).contains("A chloroplast."));
    }

    @Test
    public void everyCardMasteredShowsEmptyScreenThenReviewMastered() throws Exception {
        PageActivity page = StandIn.download();
        // Mastering every card leaves the "after" page's first entry nothing to study, so it opens
        // the empty screen instead of a card.
        Database.getWriteable().execSQL("UPDATE flashcards SET mastered = 1");
        page = Robolectric.buildActivity(PageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("page", "after")).setup().get();
        ((ViewGroup) page.findViewById(R.id.layout_after)).getChildAt(0).performClick();

        EmptyActivity empty = StandIn.next(page, EmptyActivity.class);
        assertTrue(StandIn.shown(empty).contains("mastered every flashcard"));
        // Review mastered starts from card 101, and the review bar is shown.
        empty.findViewById(R.id.reviewMasteredButton).performClick();
        FlashcardActivity card = StandIn.card(empty);
        assertEquals("101", id(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.review_bar).getVisibility());
    }
}
