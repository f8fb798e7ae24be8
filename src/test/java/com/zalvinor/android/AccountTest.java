/*
 * Drives the account screens end to end against the running study server. Each step clicks real
 * buttons, waits through StandIn for the screen or alert that the background task produces, and
 * then checks both the text shown and the Settings or cookies table the task leaves behind. reset
 * runs before every test, so each test starts with fresh Database and FlashcardManager singletons,
 * but the server is shared by all tests.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Starts from the login screen and follows its register button rather than building
     * RegisterActivity directly, so the screen under test is the one the app itself started. It
     * returns the message of the alert the task shows.
     */
    private static String register(String user, String password, String again) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_register).performClick();
        RegisterActivity register = StandIn.next(login, RegisterActivity.class);
        type(register, R.id.textfield_username, user);
        type(register, R.id.textfield_email, user + "@example.org");
        type(register, R.id.textfield_password, password);
        type(register, R.id.textfield_password_again, again);
        register.findViewById(R.id.button_register).performClick();
        // alert waits until the task's result dialog is showing, and it skips any progress dialog.
        String message = StandIn.alert();
        // press also idles the main looper, so whatever the button triggers has run before
        // isFinishing is read.
        StandIn.press(AlertDialog.BUTTON_NEGATIVE);
        // A single assert covers both outcomes: the success message must come with a finishing
        // screen, and any other message must leave the screen open.
        assertEquals(message.equals(register.getString(R.string.label_register_success)), register.isFinishing());
        return message;
    }

    private static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.textfield_login, user);
        type(login, R.id.textfield_password, password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void registerSucceedsAndClosesOrShowsConfirmationError() throws Exception {
        String user = StandIn.newUsername();
        // The same name is used twice, with the mismatch first. The second call can only succeed
        // if the failed confirmation did not take the name on the server.
        assertEquals("The two passwords do not match.", register(user, "secret", "other"));
        assertEquals("Your account has been registered. You can now log in.", register(user, "secret", "secret"));
    }

    @Test
    public void loginReachesMainOrShowsEmptyUsernameError() throws Exception {
        String user = StandIn.newUsername();
        register(user, "secret", "secret");

        // The password is filled in, so the only thing wrong with this attempt is the empty
        // username, and loggedIn must not have been written.
        logIn("", "secret");
        assertEquals("Please enter a username.", StandIn.alert());
        assertFalse(Settings.getSettings().getBoolean("loggedIn", false));

        // logIn returns the login screen, and next waits until its task has started MainActivity.
        MainActivity main = StandIn.next(logIn(user, "secret"), MainActivity.class);
        assertTrue(Settings.getSettings().getBoolean("loggedIn", false));
        assertEquals(user, Settings.getSettings().getString("username", null));
        // the session cookie of a login without "keep me logged in" opens the deck
        StandIn.next(main, PageActivity.class);
    }

    @Test
    public void logoutClearsCookiesAndLoginState() throws Exception {
        // The menu is reached from a studied card, so there is a live session and a deck in place
        // when the user logs out.
        String user = StandIn.logIn();
        FlashcardActivity card = StandIn.study();
        card.findViewById(R.id.menuButton).performClick();
        MenuActivity menu = StandIn.next(card, MenuActivity.class);

        StandIn.choose(menu, "Logout : ");
        assertEquals("Do you really want to log out?", StandIn.alert());
        StandIn.press(AlertDialog.BUTTON_POSITIVE);

        MainActivity main = StandIn.next(menu, MainActivity.class);
        // Logging out must leave the cookies table empty. It must also remove the loggedIn key
        // entirely, not just set it to false.
        assertEquals(0, Database.getReadable().query("cookies", null, null, null, null, null, null).getCount());
        assertFalse(Settings.getSettings().contains("loggedIn"));
        StandIn.next(main, LoginActivity.class);
    }
}
