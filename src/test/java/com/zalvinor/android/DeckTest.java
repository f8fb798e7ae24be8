/*
 * Exercises the deck download and the first-run pages against the study server. StandIn.download
 * logs in and launches MainActivity, which stores the six-card deck, its categories and three
 * pages, then opens the navigation page. The other tests continue from that state through the
 * before and after pages, or into DownloadActivity in startup mode, where the card sides are
 * cached or caching is skipped. Background work is followed by polling the main looper until a
 * view changes.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.model.FlashcardList;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /**
     * The button argument is a child index within the given layout, so 0 is the first button
     * placed in that layout.
     */
    private static void click(PageActivity page, int layout, int button) {
        ((ViewGroup) page.findViewById(layout)).getChildAt(button).performClick();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWhileLoggedInStoresDeckAndOpensNavigation() throws Exception {
        // download returns once MainActivity has started PageActivity, so by then the deck has
        // already been stored.
        PageActivity page = StandIn.download();
        assertEquals("navigation", page.getIntent().getStringExtra("page"));
        assertEquals(6, FlashcardList.getTotalFlashcardCount());
        Cursor categories = Database.getReadable().rawQuery("SELECT title, forder, level FROM categories ORDER BY id", null);
        StringBuilder stored = new StringBuilder();
        while (categories.moveToNext()) {
            stored.append(categories.getString(0)).append(':').append(categories.getInt(1)).append(':').append(categories.getInt(2)).append(' ');
        }
        // forder is read here as the 1-based position of the card where a category starts. For
        // example, Genetics at 4 starts on card 104, the fourth of 101 to 106, and MenuTest
        // expects Genetics to open card 104.
        assertEquals("Cells:1:1 Structure:1:2 Energy:3:2 Genetics:4:1 DNA:4:2 Inheritance:6:2 ", stored.toString());
        // Three rows are expected, one each for the navigation, before and after pages.
        assertEquals(3, Database.getReadable().query("pages", null, null, null, null, null, null).getCount());
    }

    @Test
    public void unauthorizedDownloadLogsOutAndOpensLogin() throws Exception {
        StandIn.logIn();
        // Ending the server session while loggedIn is still true makes the download at launch
        // fail. MainActivity must then clear the login state itself and send the user to the login
        // screen.
        ZalvinorClient.logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.next(main, LoginActivity.class);
        assertFalse(Settings.getSettings().contains("loggedIn"));
    }

    @Test
    public void firstRunPagesLeadToStartupDownloadAndAfterPageToFirstCard() throws Exception {
        PageActivity page = StandIn.download();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_navigation).getVisibility());
        assertTrue(StandIn.shown(page).contains("Welcome"));
        // The first navigation button leads to the before page. Its second button then opens
        // DownloadActivity, shown with the startup toolbar and the skip button.
        click(page, R.id.layout_navigation, 0);

        page = StandIn.next(page, PageActivity.class);
        assertTrue(StandIn.shown(page).contains("Before you start"));
        click(page, R.id.layout_before, 1);

        DownloadActivity download = StandIn.next(page, DownloadActivity.class);
        assertEquals(View.VISIBLE, download.findViewById(R.id.toolbar_startup).getVisibility());
        assertEquals(View.VISIBLE, download.findViewById(R.id.button_skip_caching).getVisibility());

        // The after page is built directly with its page extra, because this test does not wait
        // for the download to finish first.
        page = Robolectric.buildActivity(PageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("page", "after")).setup().get();
        assertTrue(StandIn.shown(page).contains("Press Done"));
        click(page, R.id.layout_after, 0);
        // Done on the after page must open the first card, 101.
        assertEquals("101", StandIn.card(page).getIntent().getStringExtra("flashcard_id"));
    }

    /**
     * Launches DownloadActivity in startup mode over a freshly downloaded deck whose card sides
     * have not been fetched yet, which is why it starts at "0 of 6".
     */
    private static DownloadActivity startup() throws Exception {
        StandIn.download();
        return Robolectric.buildActivity(DownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("mode", "startup")).setup().get();
    }

    @Test
    public void cachingFetchesMissingSidesThenShowsDone() throws Exception {
        DownloadActivity download = startup();
        View window = download.getWindow().getDecorView();
        assertEquals("0 of 6 flashcards cached", text(window, R.id.progress_text));

        download.findViewById(R.id.button).performClick();
        // Caching runs in the background, so the test polls until the done layout appears and only
        // then reads the counter.
        StandIn.await(() -> download.findViewById(R.id.layout_done).getVisibility() == View.VISIBLE);
        assertEquals("6 of 6 flashcards cached", text(window, R.id.progress_text));
        assertEquals(0, FlashcardList.getEmptyFlashcardCount());
        assertEquals(View.VISIBLE, download.findViewById(R.id.button_done).getVisibility());
        // Once caching is complete, the skip button is hidden and Done takes its place.
        assertEquals(View.GONE, download.findViewById(R.id.button_skip_caching).getVisibility());
    }

    @Test
    public void skipCachingOpensFirstCard() throws Exception {
        DownloadActivity download = startup();
        download.findViewById(R.id.button_skip_caching).performClick();
        assertEquals("101", StandIn.card(download).getIntent().getStringExtra("flashcard_id"));
        // Skipping fetches nothing, so all six cards still count as empty.
        assertEquals(6, FlashcardList.getEmptyFlashcardCount());
    }
}
