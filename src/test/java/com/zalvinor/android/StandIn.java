package com.zalvinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;
import com.zalvinor.android.util.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the stand-in study server from stubs/ once per test JVM, resets the app's
 * singletons between tests and follows the screens the app starts.
 */
final class StandIn {

    private static int users = 0;

    static String endpoint() throws Exception {
        String endpoint = System.getProperty("zalvinor.endpoint");
        if (endpoint == null) {
            Process server = new ProcessBuilder("python3", "stubs/study_server.py", "stubs/deck", "0").start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            endpoint = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("zalvinor.endpoint", endpoint);
        }
        return endpoint;
    }

    static void reset() throws Exception {
        Database.setContext(RuntimeEnvironment.getApplication());
        Settings.setContext(RuntimeEnvironment.getApplication());
        set(Database.class, "instance", null);
        set(FlashcardManager.class, "instance", null);
        set(ZalvinorClient.class, "endpoint", endpoint());
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static String newUsername() {
        return "user" + System.nanoTime() + "_" + (users++);
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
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
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!intent[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }
}
