/*
 * Start-up screen that first clears leftover session state. It then sends a logged-out user to
 * LoginActivity, or runs DataTask for the configured test id when the user is logged in.
 */
package com.zalvinor.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalvinor.android.task.DataTask;
import com.zalvinor.android.util.Settings;

import java.util.Arrays;

public class MainActivity extends ZalvinorActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Runs before the login check, so each launch starts with review modes, shuffle and swap
        // off and no stored password.
        clearApplicationData();

        if(!isLoggedIn())
        {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        else // is logged in
        {
            DataTask task = new DataTask(this);
            task.execute(getString(R.string.test_id));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super keeps the back key from closing this screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isLoggedIn() {
        return Settings.getSettings().getBoolean("loggedIn", false);
    }

    private void clearApplicationData()
    {
        SharedPreferences.Editor settings = Settings.getEditor();
        //Delete the old flashcards storage file if present
        if(Arrays.asList(this.fileList()).contains("zalvinor_flashcards")) {
            deleteFile("zalvinor_flashcards");
        }
        settings.remove("exit");
        settings.putBoolean("reviewFlagged", false);
        settings.putBoolean("reviewMastered", false);
        settings.putBoolean("shuffle", false);
        settings.putBoolean("swap", false);
        settings.remove("password");
        // commit writes synchronously, so the cleared values are in place before isLoggedIn reads
        // settings.
        settings.commit();
    }
}
