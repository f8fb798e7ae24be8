/*
 * Main menu list whose entries are matched by label text and sent to actions. These open the
 * index, help, about or download screens, toggle shuffle and swap in the FlashcardManager, clear
 * cached card sides, or log out after confirmation. onCreate builds the shuffle, swap and logout
 * labels from settings, adding a check mark or user name. Because of that, those entries are
 * matched by prefix. Both the back button and the back key return to the last opened card.
 */
package com.zalvinor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.FlashcardManager;
import com.zalvinor.android.util.Settings;

public class MenuActivity extends ZalvinorListActivity {

  private static final String CHECK = "\u2714";
  private Button aboutButton;
  private Button backButton;
  /**
   * onCreate overwrites indexes 1, 2 and 6 with the live shuffle, swap and logout labels, so this
   * order must match those indexes.
   */
  private String[] items = {"Index", "Shuffle flashcards" , "Study other side first" , "Help", "Cache flashcards", "Clear cache", "Logout"};
  private boolean shuffle;
  private boolean swap;
  private String username;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.menu);
    getListView().setCacheColorHint(Color.TRANSPARENT);

    SharedPreferences settings = Settings.getSettings();

    shuffle = settings.getBoolean("shuffle", false);
    items[1] = getShuffleLabel();

    swap = settings.getBoolean("swap", false);
    items[2] = getSwapLabel();

    username = settings.getString("username", "");
    items[6] = getLogoutLabel();

    setListAdapter(new ArrayAdapter<>(this, R.layout.menu_item, R.id.list_content, items));

    backButton = (Button)findViewById(R.id.button_back);
    aboutButton = (Button)findViewById(R.id.button_about);

    backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FlashcardManager.getInstance(MenuActivity.this).getHandler().lastOpened();

      }
    });

    aboutButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(MenuActivity.this, AboutActivity.class));
      }
    });
  }

  public void onListItemClick(ListView parent, View view, int position, long id) {
    TextView textview = (TextView)view.findViewById(R.id.list_content);

    // Toggles change only the row's TextView and not items, and prefix matching accepts both the
    // plain and the checked form.
    if(items[position].startsWith("Logout")) {
      actionLogout(textview);
    }

    else if(items[position].equals("Help")) {
      actionHelp(textview);
    }

    else if(items[position].startsWith("Shuffle")) {
      actionShuffleFlashcards(textview);
    }

    else if(items[position].startsWith("Study")) {
      actionStudyOtherSideFirst(textview);
    }

    else if(items[position].equals("Cache flashcards")) {
      actionCacheFlashcards(textview);
    }

    else if(items[position].equals("Clear cache")) {
      actionClearCache(textview);
    }

    else if(items[position].equals("Index")) {
      actionIndex(textview);
    }
  }

  private void actionIndex (TextView textview) {
    startActivity(new Intent(MenuActivity.this, IndexActivity.class));
    // finish lets the index replace the menu, while help and about keep the menu underneath.
    finish();
  }
  private void actionHelp(TextView textview) {
    startActivity(new Intent(MenuActivity.this, HelpActivity.class));
  }

  private void actionLogout(TextView textview) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(R.string.label_logout_confirm);
    builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Logs out through the client and clears the login flag and user name. It then restarts at
        // MainActivity, which routes to login.
        ZalvinorClient.logout();
        SharedPreferences.Editor settings = Settings.getEditor();
        settings.remove("loggedIn");
        settings.remove("username");
        settings.commit();
        startActivity(new Intent(MenuActivity.this, MainActivity.class));
        finish();
      }
    });
    builder.setNegativeButton(R.string.label_no, null);
    builder.create().show();
  }

  private void actionShuffleFlashcards(TextView view) {
    // The local flag and label flip first, and then the FlashcardManager is told the new state;
    // swap below works the same way.
    shuffle = !shuffle;
    view.setText(getShuffleLabel());
    if (shuffle)  {
      FlashcardManager.getInstance(this).enableShuffle();
    }else {
      FlashcardManager.getInstance(this).disableShuffle();
    }
  }

  private void actionStudyOtherSideFirst(TextView view) {
    swap = !swap;
    view.setText(getSwapLabel());
    if(swap) {
      FlashcardManager.getInstance(this).enableSwap();
    }else {
      FlashcardManager.getInstance(this).disableSwap();
    }
  }

  private void actionCacheFlashcards(TextView textview) {
    Intent intent = new Intent(MenuActivity.this, DownloadActivity.class);
    // In default mode, DownloadActivity shows toolbar_default and leaves the skip-caching button
    // hidden.
    intent.putExtra("mode", "default");
    startActivity(intent);
  }

  private void actionClearCache(TextView textview) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(R.string.label_clear_cache_confirm);
    builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        SQLiteDatabase db = Database.getWriteable();
        ContentValues values = new ContentValues();
        values.putNull("question");
        values.putNull("answer");
        // Setting both sides to NULL on every row marks all cards as incomplete, so
        // DownloadActivity will fetch them all again.
        db.update("flashcards", values, null, null);
        // Reuse the builder for the success message
        builder.setMessage(R.string.label_clear_cache_success);
        builder.setPositiveButton(R.string.label_ok, null);
        // Clearing the negative button leaves the success dialog with only OK.
        builder.setNegativeButton(null, null);
        builder.create().show();
      }
    });
    builder.setNegativeButton(R.string.label_no, null);
    builder.create().show();

  }

  private String getShuffleLabel() {
    String shuffleLabel = "Shuffle flashcards";
    return shuffle ? shuffleLabel + " " + CHECK : shuffleLabel;
  }

  private String getSwapLabel() {
    String swapLabel = "Study other side first";
    return swap ? swapLabel + " " + CHECK : swapLabel;
  }

  private String getLogoutLabel() {
    String logoutLabel = "Logout";
    // An empty user name, the default when none is saved, gives plain Logout.
    return username.equals("") ? logoutLabel : logoutLabel + " : " + username;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_BACK) {
      // Back returns to the last opened card, and the event still reaches the superclass.
      FlashcardManager.getInstance(this).getHandler().lastOpened();
    }
    return super.onKeyDown(keyCode, event);
  }

}
