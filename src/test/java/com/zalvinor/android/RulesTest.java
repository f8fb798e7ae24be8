/*
 * Pins the rules beneath the screens directly: parsing and saving the deck payload, upgrading the
 * database schema, persisting cookies, the order in which card buttons step through sides, and
 * inlining images. Most tests write or read the database through Database and Settings and compare
 * rows flattened by the rows helper. The stepping test seeds its own six cards, and the image test
 * calls a private client method through reflection.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.client.ZalvinorCookieStore;
import com.zalvinor.android.model.Flashcard;
import com.zalvinor.android.model.FlashcardList;
import com.zalvinor.android.task.DataTask;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /**
     * Joins the columns of each row with ":" and the rows with " ", then trims the trailing space.
     * For example, three category rows give "A:1:1 B:1:2 C:2:2". A NULL column shows up as "null".
     */
    private static String rows(String sql) {
        Cursor cursor = Database.getReadable().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? ":" : " ");
            }
        }
        return rows.toString().trim();
    }

    /**
     * Attaches a DataTask built on a new MainActivity to the list, then stores it through the
     * static FlashcardList.save.
     */
    private static void save(String payload) {
        FlashcardList list = new FlashcardList(payload);
        list.setTask(new DataTask(Robolectric.buildActivity(MainActivity.class).setup().get()));
        FlashcardList.save(list);
    }

    @Test
    public void deckPayloadSkipsBadIdsSetsLevelsAndClearsOnNewVersion() {
        // The payload has sections split by "%%%%": card ids, then category title and number
        // pairs, then a single number. "x1" is dropped, so two cards remain, and the second one is
        // 103.
        FlashcardList list = new FlashcardList("101%%x1%%103%%%%A%%0%%B%%0%%C%%1%%%%5");
        assertEquals(2, list.size());
        assertEquals("103", list.get(1).getId());

        save("101%%x1%%103%%%%A%%0%%B%%0%%C%%1%%%%5");
        assertEquals("101 103", rows("SELECT server_id FROM flashcards ORDER BY id"));
        assertEquals("A:1:1 B:1:2 C:2:2", rows("SELECT title, forder, level FROM categories ORDER BY id"));

        // The card is flagged and then the deck is saved again with the same trailing number 5.
        // The flag survives, and the categories stay A, B, C even though the new payload lists
        // only A.
        new Flashcard("103").toggleFlagged();
        save("101%%103%%%%A%%0%%%%5");
        assertTrue(new Flashcard("103").getFlagged());
        assertEquals("A:1:1 B:1:2 C:2:2", rows("SELECT title, forder, level FROM categories ORDER BY id"));

        // A different trailing number, 6, replaces the cards, clears the flag on 103, replaces the
        // categories with D alone, and is stored as the timeout setting.
        save("103%%104%%%%D%%0%%%%6");
        assertEquals("103 104", rows("SELECT server_id FROM flashcards ORDER BY id"));
        assertFalse(new Flashcard("103").getFlagged());
        assertEquals("D:1:2", rows("SELECT title, forder, level FROM categories ORDER BY id"));
        assertEquals(6, Settings.getSettings().getLong("timeout", -1));
    }

    @Test
    public void databaseUpgradesFromEachOlderVersionToFive() throws Exception {
        // Builds a database by hand for each of versions 1 to 4. mastered exists only from version
        // 3, and cookies only from version 2. Each database is then opened through Database to
        // trigger the upgrade to 5.
        for (int version = 1; version < 5; version++) {
            RuntimeEnvironment.getApplication().deleteDatabase("zalvinor");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("zalvinor"), null);
            old.execSQL("CREATE TABLE flashcards(id INTEGER PRIMARY KEY, server_id VARCHAR(10) NOT NULL, question TEXT, answer TEXT, flagged INTEGER NOT NULL DEFAULT 0"
                    + (version >= 3 ? ", mastered INTEGER NOT NULL DEFAULT 0)" : ")"));
            old.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY, title VARCHAR(100) NOT NULL, forder INTEGER NOT NULL, level INTEGER NOT NULL)");
            if (version >= 2) {
                old.execSQL("CREATE TABLE cookies(id INTEGER PRIMARY KEY, expired_at INTEGER, domain VARCHAR(100), name VARCHAR(200), path VARCHAR(200), value VARCHAR(255))");
            }
            old.execSQL("INSERT INTO flashcards(server_id) VALUES ('before'), ('101'), ('after')");
            old.setVersion(version);
            old.close();
            // The singleton is cleared so that the next getWriteable opens the file just written
            // and not a cached instance.
            StandIn.set(Database.class, "instance", null);

            assertEquals(5, Database.getWriteable().getVersion());
            // Below version 4, only the row for 101 survives the upgrade. From version 4 on, all
            // three rows are kept. In every case, mastered reads 0.
            assertEquals("version " + version, version < 4 ? "101:0" : "before:0 101:0 after:0",
                    rows("SELECT server_id, mastered FROM flashcards ORDER BY id"));
            // After any upgrade, the cookies and pages tables must exist and be empty.
            assertEquals("0 0", rows("SELECT COUNT(*) FROM cookies") + " " + rows("SELECT COUNT(*) FROM pages"));
        }
    }

    /**
     * Builds a cookie scoped to the root path with the given expiry. A null expiry makes it a
     * session cookie.
     */
    private static BasicClientCookie cookie(String name, Date expiry) {
        BasicClientCookie cookie = new BasicClientCookie(name, "v");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        cookie.setExpiryDate(expiry);
        return cookie;
    }

    @Test
    public void cookieStoreKeepsSessionCookiesUntilRestartAndDropsExpiredOnes() {
        ZalvinorCookieStore store = new ZalvinorCookieStore();
        long now = System.currentTimeMillis();
        store.addCookie(cookie("live", new Date(now + 60000)));
        store.addCookie(cookie("old", new Date(now - 60000)));
        store.addCookie(cookie("undated", null));
        assertEquals(3, store.getCookies().size());
        // The undated session cookie is not expired even an hour later.
        assertFalse(store.getCookies().get(2).isExpired(new Date(now + 3600000)));

        // A new store reloads what was persisted. Only the cookie with a future expiry comes back,
        // so the expired cookie and the session cookie exist only in the first store.
        store = new ZalvinorCookieStore();
        assertEquals(1, store.getCookies().size());
        assertEquals("live", store.getCookies().get(0).getName());
        // The reloaded expiry must match to the millisecond.
        assertEquals(now + 60000, store.getCookies().get(0).getExpiryDate().getTime());
        assertFalse(store.clearExpired(new Date(now)));
        // At exactly the expiry time the cookie counts as expired, so clearExpired reports a
        // change and the store ends up empty.
        assertTrue(store.clearExpired(new Date(now + 60000)));
        assertTrue(store.getCookies().isEmpty());
    }

    /**
     * Sets swap, opens the given card on the given side, waits until its HTML has loaded, and
     * presses the button. It returns the started card's id plus "A" or "Q", for example "104Q".
     */
    private static String step(boolean swap, String id, boolean answer, int button) throws Exception {
        Settings.getEditor().putBoolean("swap", swap).commit();
        FlashcardActivity card = Robolectric.buildActivity(FlashcardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FlashcardActivity.class).putExtra("flashcard_id", id).putExtra("flashcard_is_answer", answer)).setup().get();
        StandIn.await(() -> StandIn.shown(card) != null);
        card.findViewById(button).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        return next.getStringExtra("flashcard_id") + (next.getBooleanExtra("flashcard_is_answer", false) ? "A" : "Q");
    }

    @Test
    public void handlersStepBetweenSidesWithAndWithoutSwap() throws Exception {
        // Cards 101 to 106 get both sides filled, so nothing has to be fetched, and 103 is marked
        // mastered.
        for (int id = 101; id <= 106; id++) {
            Database.getWriteable().execSQL("INSERT INTO flashcards(server_id, question, answer, mastered) VALUES (?, 'q', 'a', ?)",
                    new Object[] { Integer.toString(id), id == 103 ? 1 : 0 });
        }
        // Without swap, next turns 102Q into 102A and moves 102A on to 104Q, skipping the mastered
        // 103. back reverses both steps: 102Q to 101A and 102A to 102Q.
        assertEquals("102A", step(false, "102", false, R.id.nextButton));
        assertEquals("104Q", step(false, "102", true, R.id.nextButton));
        assertEquals("101A", step(false, "102", false, R.id.backButton));
        assertEquals("102Q", step(false, "102", true, R.id.backButton));
        assertEquals("104Q", step(false, "102", true, R.id.skipButton));
        // With swap on, the answer side plays the role of the front. next turns 102A into 102Q and
        // moves 102Q on to 104A, and every other step mirrors the unswapped case.
        assertEquals("102Q", step(true, "102", true, R.id.nextButton));
        assertEquals("104A", step(true, "102", false, R.id.nextButton));
        assertEquals("101Q", step(true, "102", true, R.id.backButton));
        assertEquals("102A", step(true, "102", false, R.id.backButton));
        assertEquals("104A", step(true, "102", false, R.id.skipButton));

        Database.getWriteable().execSQL("UPDATE flashcards SET flagged = 1 WHERE server_id IN ('102', '105')");
        // With 102 and 105 flagged, review starts at the first flagged card, 102. The next step,
        // on a newly built screen, still skips 103 and 104, so the flagged-only mode outlives the
        // screen that started it.
        assertEquals("102Q", step(false, "101", false, R.id.reviewFlaggedButton));
        assertEquals("105Q", step(false, "102", true, R.id.nextButton));
    }

    @Test
    public void imagesAreInlinedAndFailedOnesNamed() throws Exception {
        // processFlashcardImages is private and static, so it is reached through reflection and
        // invoked with a null target.
        Method inline = ZalvinorClient.class.getDeclaredMethod("processFlashcardImages", String.class);
        inline.setAccessible(true);
        // One image is served by the study server and the other cannot be reached.
        String html = (String) inline.invoke(null, "<p>a</p><img src=\"" + StandIn.endpoint() + "images/cell.png\">"
                + "<p>b</p><img alt=\"x\" src=\"http://127.0.0.1:1/gone.png\">");
        assertTrue(html, html.startsWith("<p>a</p><img src=\"data:image/png;base64,iVBOR"));
        // The loaded image gains an empty alt, the failed image's tag disappears, and its URL
        // followed by "; " appears in the output.
        assertTrue(html, html.contains("\" alt=\"\"><p>b</p>http://127.0.0.1:1/gone.png; "));
    }
}
