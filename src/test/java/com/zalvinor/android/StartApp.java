/*
 * Finds the app's launcher activity, starts it under Robolectric, and prints what each screen
 * shows, then follows whichever activity that screen starts next until one starts none. print
 * walks the screen's view tree depth-first and prints only visible text: a WebView's last loaded
 * HTML with its tags stripped, or a TextView's text in brackets.
 */
package com.zalvinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as a device's launcher does and prints each screen it shows; run by
 * the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the launcher intent to this app's package means only the app's own entry
        // activity can match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken, so with no launcher activity get(0) throws and nothing runs.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        // Setting an explicit component makes getComponent() non-null on the first pass, as it
        // must be for Class.forName below.
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // A one-element array lets the lambda record the started intent, since a lambda can
            // only capture effectively final locals.
            Intent[] next = new Intent[1];
            try {
                // The assignment inside the condition keeps the intent the moment one appears; the
                // AssertionError caught below means none was started, so next[0] stays null and
                // the loop ends.
                StandIn.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            } catch (AssertionError noNewScreen) {
                // the screen stays
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            intent = next[0];
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String data = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // The image tag's start, up to 40 characters after "data:", becomes "[image ", and
            // every remaining tag becomes a space, so "<p>Hi</p>" prints "Hi".
            System.out.println(data.replaceAll("(?s)<img[^>]*src=\"data:[^\"]{0,40}", "[image ").replaceAll("<[^>]*>", " ").trim());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
