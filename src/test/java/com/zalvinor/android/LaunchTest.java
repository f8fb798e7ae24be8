/*
 * Checks what a launch from the home screen does for a logged-out user. It confirms through the
 * package manager that MainActivity is the launcher entry, builds MainActivity, and then expects
 * some settings to be reset and the login screen to be started.
 */
package com.zalvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zalvinor.android.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @Test
    public void launcherResetsSettingsAndSendsLoggedOutUserToLogin() throws Exception {
        // These values are planted before the launch so that the test can see the launch reset
        // them.
        Settings.getEditor().putBoolean("shuffle", true).putString("password", "secret").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that resolves for the launcher intent of this package must be
        // MainActivity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The default of true here proves that shuffle was written as false, not merely removed.
        assertFalse(Settings.getSettings().getBoolean("shuffle", true));
        assertFalse(Settings.getSettings().contains("password"));
        // No loggedIn flag was set, so the launch must go on to LoginActivity, and that screen
        // must contain the login field.
        LoginActivity login = StandIn.next(main, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.textfield_login));
    }
}
