/*
 * Downloads a test's flashcards, and its pages when no pages are stored, saves them locally, then
 * opens PageActivity on its navigation page and finishes the main activity. Progress goes through
 * updateProgress, which stores a label in a field and publishes a percentage that onProgressUpdate
 * shows on the UI thread. Any exception returns null, which onPostExecute turns into a connection
 * error dialog. An unauthorized error instead logs the user out, opens the login screen and sets
 * closed so that dialog is not shown.
 */
package com.zalvinor.android.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvinor.android.LoginActivity;
import com.zalvinor.android.MainActivity;
import com.zalvinor.android.PageActivity;
import com.zalvinor.android.R;
import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.model.FlashcardList;
import com.zalvinor.android.model.PageList;
import com.zalvinor.android.util.Settings;

public class DataTask extends AsyncTask<String, Integer, String> {

    private MainActivity activity;
    /**
     * One builder serves every error dialog; its OK button finishes the main activity, so a
     * connection error ends that screen.
     */
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Set only on the unauthorized path, where the login screen is already open, so onPostExecute
     * skips the connection error dialog.
     */
    private boolean closed = false;
    private String text;

    public DataTask(MainActivity activity){
        this.activity = activity;
        this.alertDialogBuilder = new AlertDialog.Builder(activity);
        this.alertDialogBuilder.setCancelable(false);
        this.alertDialogBuilder.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                DataTask.this.activity.finish();
            }
        });
    }

    public void onProgressUpdate(Integer... progress){
        final ProgressBar progressBar = (ProgressBar) this.activity.findViewById(R.id.progress_bar);
        final TextView progressText   = (TextView) this.activity.findViewById(R.id.progress_text);
        // Only the first published value is used, as a percentage for the bar.
        progressBar.setProgress(progress[0]);
        progressText.setText(this.text);
    }

    public void onPostExecute(String values){
        // A null result means doInBackground failed; success returns the empty string and has
        // already finished the activity, so nothing is shown.
        if(values == null && !this.closed){
            this.alertDialogBuilder.setMessage("HTTP connection error!");
            this.alertDialogBuilder.create().show();
        }
    }

    @Override
    public String doInBackground(String... params){
        try {
            String testId = params[0];
            String flashcards = "";
            String pages = "";
            int percentage = 0;
            this.updateProgress(percentage, this.activity.getString(R.string.label_downloading_data));

            // get flashcards and pages from server.
            flashcards = ZalvinorClient.getFlashcards(testId);
            // Pages are fetched only when none are stored; otherwise progress jumps straight from
            // 0 to 100 with no 50 step.
            if ( PageList.empty() ){
                percentage = 50;
                this.updateProgress(percentage, this.activity.getString(R.string.label_downloading_data));
                pages = ZalvinorClient.getPages(testId);
            }
            percentage = 100;
            this.updateProgress(percentage, this.activity.getString(R.string.label_downloading_data));

            // save flashcards
            FlashcardList list = new FlashcardList(flashcards);
            list.setTask(this);
            FlashcardList.save(list);

            // save pages
            if ( PageList.empty() ){
                PageList pageList = new PageList(pages);
                pageList.setTask(this);
                PageList.save(pageList);
            }

            // instantiate the pages activity
            Intent intent = new Intent(this.activity, PageActivity.class);
            intent.putExtra("page", "navigation");
            this.activity.startActivity(intent);
            this.activity.finish();
            return "";
        } catch(Exception e){
            // Only an exception whose message is exactly "unauthorized" clears the stored login
            // and opens the login screen; any other failure just returns null.
            if("unauthorized".equals(e.getMessage())){
                SharedPreferences.Editor editor = Settings.getEditor();
                editor.remove("loggedIn");
                editor.remove("username");
                editor.commit();
                ZalvinorClient.logout();
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
                this.closed = true;
            }
            return null;
        }
    }

    /*
     * Updates the progress percentage.
     */
    public void updateProgress(int percentage, String text){
        this.text = text;
        this.publishProgress(percentage);
    }

    /*
     * Updates the progress percentage.
     */
    public void updateProgress(int percentage, int resourceId){
        this.updateProgress(percentage, this.activity.getString(resourceId));
    }

}
