/*
 * Tests the menu screen and the screens it opens, starting from the answer side of card 101 in a
 * freshly downloaded deck. setUp reaches MenuActivity through the menu key, so each test begins on
 * the menu with card 101, answer side, as the card last shown. The tests then pick list rows or
 * buttons and follow the started screen, alert or WebView content.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.zalvinor.android.model.FlashcardList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private FlashcardActivity card;
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        card = StandIn.study();
        // next on the question side of 101 turns the card to its answer side. That side is the
        // card assertLastCard expects to come back to.
        card.findViewById(R.id.nextButton).performClick();
        card = StandIn.card(card);
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        menu = StandIn.next(card, MenuActivity.class);
    }

    /**
     * The screen returned to must be card 101 on its answer side, the same side the menu was
     * opened from.
     */
    private static void assertLastCard(FlashcardActivity card) {
        assertEquals("101", card.getIntent().getStringExtra("flashcard_id"));
        assertTrue(card.getIntent().getBooleanExtra("flashcard_is_answer", false));
    }

    @Test
    public void indexListsCategoriesClosesToLastCardAndOpensCategory() throws Exception {
        StandIn.choose(menu, "Index");
        IndexActivity index = StandIn.next(menu, IndexActivity.class);
        ListAdapter rows = index.getListAdapter();
        String[] items = new String[rows.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = rows.getItem(i).toString();
        }
        // Only four of the six categories are listed. The missing Structure and DNA start on the
        // same card as the heading above them (forder 1 and 4).
        assertArrayEquals(new String[] { "Cells", " - Energy", "Genetics", " - Inheritance" }, items);

        StandIn.choose(index, "Genetics");
        // Genetics has forder 4, so choosing it opens the fourth card, 104.
        assertEquals("104", StandIn.card(index).getIntent().getStringExtra("flashcard_id"));

        // A freshly built index screen is used here. The first child of the list's parent is
        // clicked, and the test expects that click to land on card 104 as well.
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ((ViewGroup) index.getListView().getParent()).getChildAt(0).performClick();
        assertEquals("104", StandIn.card(index).getIntent().getStringExtra("flashcard_id"));
    }

    @Test
    public void backButtonAndBackKeyReturnToLastCard() throws Exception {
        menu.findViewById(R.id.button_back).performClick();
        assertLastCard(StandIn.card(menu));
        // The back key must do the same as the back button and reopen the last card.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertLastCard(StandIn.card(menu));
    }

    @Test
    public void clearCacheEmptiesEverySideAfterConfirming() throws Exception {
        // Studying card 101 fetched its sides, so five of the six cards are still empty before the
        // cache is cleared.
        assertEquals(5, FlashcardList.getEmptyFlashcardCount());
        StandIn.choose(menu, "Clear cache");
        assertEquals("Remove all cached flashcards from this device?", StandIn.alert());
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The cache has been cleared.", StandIn.alert());
        // Clearing must null both sides of every stored card, not just mark the cards as empty.
        assertEquals(0, StandIn.count("question IS NOT NULL OR answer IS NOT NULL"));
    }

    @Test
    public void aboutShowsVersionAndLogo() throws Exception {
        menu.findViewById(R.id.button_about).performClick();
        String about = StandIn.shown(StandIn.next(menu, AboutActivity.class));
        assertTrue(about.contains("Version 1.0"));
        // The logo is expected inline as a base64 PNG data URI within the HTML, not as a link to a
        // file.
        assertTrue(about.contains("<img src=\"data:image/png;base64,iVBOR"));
    }

    @Test
    public void helpShowsHelpPage() throws Exception {
        StandIn.choose(menu, "Help");
        HelpActivity help = StandIn.next(menu, HelpActivity.class);
        // The help screen fills its WebView with loadData and not loadDataWithBaseURL, so
        // StandIn.shown cannot read it and the shadow's last loadData is checked instead.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadData().data.contains("<h1>Help</h1>"));
    }
}
