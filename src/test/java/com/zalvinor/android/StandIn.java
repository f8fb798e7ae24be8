/*
 * Shared test plumbing for the Robolectric tests. It starts one study-server process per test JVM,
 * points ZalvinorClient at it, and clears the app's singletons before each test. It also drives
 * the main looper while background tasks work, because the app's results arrive on the main
 * thread. The helpers build on each other: logIn feeds download, download feeds study, and next,
 * card and alert all rest on await polling the looper.
 */
package com.zalvinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;
import com.zalvinor.android.util.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: starts the stand-in study server from stubs/ once per test JVM, resets the app's
 * singletons between tests and follows the screens the app starts.
 */
final class StandIn {

    /**
     * This counter makes generated usernames unique within the JVM.
     */
    private static int users = 0;

    /**
     * The system property caches the endpoint for every later test in the same JVM, so only the
     * first call starts the server. The first line the process prints is taken as the endpoint,
     * and readLine blocks until that line arrives. Its error output is discarded, and a shutdown
     * hook stops the process when the JVM exits.
     */
    static String endpoint() throws Exception {
        String endpoint = System.getProperty("zalvinor.endpoint");
        if (endpoint == null) {
            Process server = new ProcessBuilder("python3", "stubs/study_server.py", "stubs/deck", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            endpoint = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("zalvinor.endpoint", endpoint);
        }
        return endpoint;
    }

    /**
     * The contexts are set first, so that the singletons recreated on next use open against the
     * current test application. The endpoint is written into the client's static field for the
     * same reason.
     */
    static void reset() throws Exception {
        Database.setContext(RuntimeEnvironment.getApplication());
        Settings.setContext(RuntimeEnvironment.getApplication());
        set(Database.class, "instance", null);
        set(FlashcardManager.class, "instance", null);
        set(ZalvinorClient.class, "endpoint", endpoint());
    }

    /**
     * Writes a static field, private or not; the null target passed to set means an instance field
     * would fail here.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The server process outlives each test, so every name must be new. The nano time keeps names
     * apart across runs, and the counter keeps apart two calls made in the same nanosecond.
     */
    static String newUsername() {
        return "user" + System.nanoTime() + "_" + (users++);
    }

    /** Registers and logs in a new account through the client, as LoginTask leaves it. */
    static String logIn() throws Exception {
        // Building a LoginActivity runs the activity's shared setup before the client is called
        // directly.
        Robolectric.buildActivity(LoginActivity.class).setup();
        String user = newUsername();
        ZalvinorClient.registerUser(user, user + "@example.org", "secret", "secret", "160");
        ZalvinorClient.loginUser(user, "secret", "false", "160");
        Settings.getEditor().putBoolean("loggedIn", true).putString("username", user).commit();
        return user;
    }

    /** Logs in and launches the app, which downloads the deck and opens the navigation page. */
    static PageActivity download() throws Exception {
        logIn();
        return next(Robolectric.buildActivity(MainActivity.class).setup().get(), PageActivity.class);
    }

    /** The first card of a freshly downloaded deck, once it has loaded. */
    static FlashcardActivity study() throws Exception {
        PageActivity page = download();
        // The manager is reset so that study always begins from the first card of the deck,
        // whatever an earlier step left behind.
        FlashcardManager.getInstance(page).reset().getHandler().first();
        return card(page);
    }

    /** The card screen that the given screen started, once its side has loaded. */
    static FlashcardActivity card(Activity from) throws Exception {
        FlashcardActivity card = next(from, FlashcardActivity.class);
        await(() -> shown(card) != null);
        return card;
    }

    /** How many stored cards match the condition. */
    static int count(String where) {
        return Database.getReadable().query("flashcards", null, where, null, null, null, null).getCount();
    }

    /** The cursors that the app opens from now on, to see that it closes them. */
    static List<Cursor> cursors() throws Exception {
        // A copy-on-write list is used because cursors may be created on background threads while
        // the test reads the list.
        List<Cursor> cursors = new CopyOnWriteArrayList<>();
        // Replaces the private cursor factory of the database object returned by getReadable, so
        // that every query through that object records its cursor.
        Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        factory.setAccessible(true);
        factory.set(Database.getReadable(), (SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        });
        return cursors;
    }

    /** The HTML that the screen's WebView shows. */
    static String shown(Activity activity) {
        WebView webview = activity.findViewById(R.id.webview);
        // Returns null until the screen has called loadDataWithBaseURL, and await relies on that
        // null to mean "not loaded yet".
        return shadowOf(webview).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webview).getLastLoadDataWithBaseURL().data;
    }

    /** The alert the screen shows now, once its task is done. */
    static String alert() throws InterruptedException {
        // A ProgressDialog is also an AlertDialog, so it is excluded here. Otherwise a task's
        // progress dialog would be taken for the result.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the alert showing now. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row whose label starts with the given text, and gives the row. */
    static TextView choose(ListActivity screen, String label) {
        ListView list = screen.getListView();
        // Without a measure and layout pass the ListView has no child rows. The fixed 480 by 1600
        // size makes the rows exist, so only rows that fit in that height can be found.
        list.measure(480, 1600);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().startsWith(label)) {
                shadowOf(list).performItemClick(i);
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper before each check, so that results posted by tasks are delivered first.
        // 500 rounds of 10 ms give up after roughly five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the app started, as a user would see it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        // A one-element array lets the lambda store the intent it takes. getNextStartedActivity
        // removes the intent from the queue, so each started screen is seen only once.
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!intent[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        // The expected screen is built from the captured intent, so it receives the same extras
        // the app sent.
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }
}
