/*
 * Fetches one side of a flashcard and shows it in the activity's web view. onPreExecute shows the
 * progress bar and disables the four navigation buttons. doInBackground expects a test id, a
 * server id and a question/answer flag; it reads the card from the local flashcards table, falls
 * back to the server when that side is not cached, and writes the result back. onPostExecute fills
 * the flashcard template with the text, loads it, hides the progress bar and re-enables the
 * buttons.
 */
package com.zalvinor.android.task;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalvinor.android.FlashcardActivity;
import com.zalvinor.android.LoginActivity;
import com.zalvinor.android.R;
import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.client.ZalvinorClientException;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

/*
 * Loads a flashcard in the background.
 */
public class FlashcardTask extends AsyncTask<String, Void, String> {

    private FlashcardActivity activity;
    private WebView webview;

    private ProgressBar progressBar;
    private Button backButton, skipButton, menuButton, nextButton;

    public FlashcardTask(FlashcardActivity activity){
        this.activity = activity;
        // Views are looked up once here, so the task must be created after the activity's layout
        // is set.
        this.webview = (WebView)this.activity.findViewById(R.id.webview);
        this.progressBar = (ProgressBar)this.activity.findViewById(R.id.progress_bar);
        this.backButton = (Button)this.activity.findViewById(R.id.backButton);
        this.skipButton = (Button)this.activity.findViewById(R.id.skipButton);
        this.menuButton = (Button)this.activity.findViewById(R.id.menuButton);
        this.nextButton = (Button)this.activity.findViewById(R.id.nextButton);
    }

    public void onPreExecute(){
        this.progressBar.setVisibility(ProgressBar.VISIBLE);
        this.disableButtons();
    }


    @Override
    public void onPostExecute(String data){
        // A null result shows no card, but the buttons still come back so the user can move on.
        if(data != null){
            String content = this.activity.getResourceAsString(R.raw.flashcard);
            // The card text replaces the [[content]] placeholder in the raw template as is,
            // without escaping.
            content = content.replace("[[content]]", data);
            this.webview.loadDataWithBaseURL("http://www.zalvinor.com/", content, "text/html","utf-8",null);
        }
        this.progressBar.setVisibility(ProgressBar.GONE);
        this.enableButtons();
    }

    @Override
    public void onCancelled(){
        // This only logs; the buttons stay disabled, because onPostExecute does not run after
        // cancellation.
        Log.i("zalvinor", "CANCELLED");
    }

    @Override
    public String doInBackground(String... params){
        return this.doLoadFlashcard(params[0], params[1], params[2]);
    }

    /*
     * Loads a flashcard.
     */
    private String doLoadFlashcard(String testId, String serverId, String qa){
        SQLiteDatabase database = Database.getWriteable();
        // All columns of the row whose server_id matches are fetched, and only the first match is
        // read.
        Cursor cursor = database.query("flashcards", null, "server_id = ?", new String[]{ serverId }, null, null, null);
        cursor.moveToNext();
        // A qa flag of "1" selects the answer; any other value, such as "0", selects the question.
        String column = qa.equals("1") ? "answer" : "question";
        String data = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        if ( data == null ){
            // we need to retrieve it from the server
            data = this.doRemoteLoadFlashcard(testId, serverId, qa);
        }
        // The row is written back even when the text came from the cache; if the remote load
        // failed, data is null and the column stays null.
        ContentValues content = new ContentValues();
        content.put(column, data);
        database.update("flashcards", content, "server_id = ?", new String[]{ serverId });
        return data;
    }

    /*
     * Loads a flashcard from the server.
     */
    private String doRemoteLoadFlashcard(String testId, String serverId, String qa){
        // Stays null on any client exception, which leaves the card blank in onPostExecute.
        String content = null;
        try {
            content = ZalvinorClient.getFlashcard(testId, serverId, qa);
        } catch(ZalvinorClientException e){
            // An unauthorized error also clears the stored login and replaces this screen with the
            // login screen.
            if("unauthorized".equals(e.getMessage())){
                SharedPreferences.Editor editor = Settings.getEditor();
                editor.remove("loggedIn");
                editor.remove("username");
                editor.commit();
                ZalvinorClient.logout();
                Intent intent = new Intent(this.activity, LoginActivity.class);
                this.activity.startActivity(intent);
                this.activity.finish();
            }
        }
        return content;
    }

    /*
     * Disable all menu buttons when loading.
     */
    private void disableButtons(){
        this.backButton.setEnabled(false);
        this.menuButton.setEnabled(false);
        this.skipButton.setEnabled(false);
        this.nextButton.setEnabled(false);
    }

    /*
     * Enables all menu button when done loading.
     */
    private void enableButtons(){
        this.backButton.setEnabled(true);
        this.menuButton.setEnabled(true);
        this.skipButton.setEnabled(true);
        this.nextButton.setEnabled(true);
    }

}
