/*
 * Logs a user in off the UI thread with username, password, remember flag and test id, in that
 * order, under a non-cancelable progress dialog. On success it stores loggedIn and the username in
 * settings, opens MainActivity and finishes the current activity. On failure the error text is put
 * on the alert builder in the background, and the alert is shown once the progress dialog is
 * dismissed.
 */
package com.zalvinor.android.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalvinor.android.MainActivity;
import com.zalvinor.android.R;
import com.zalvinor.android.ZalvinorActivity;
import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.client.ZalvinorClientException;
import com.zalvinor.android.util.Settings;

/*
 * Attempts to log the user in.
 */
public class LoginTask extends AsyncTask<String, Void, Boolean> {

    private ZalvinorActivity activity;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertDialogBuilder;

    public LoginTask(ZalvinorActivity activity){
        this.activity = activity;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.activity.getString(R.string.label_please_wait));
        this.alertDialogBuilder = new AlertDialog.Builder(activity);
        this.alertDialogBuilder.setCancelable(false);
        this.alertDialogBuilder.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener(){
            // The OK button does nothing beyond dismissing the alert, leaving the user on the
            // current screen.
            public void onClick(DialogInterface dialog, int id){}
        });
    }

    @Override
    public void onPreExecute(){
        this.progressDialog.show();
    }

    @Override
    public void onPostExecute(Boolean success){
        this.progressDialog.dismiss();
        // success is never null here, since both branches of doInBackground set it.
        if(!success){
            this.alertDialogBuilder.create().show();
        } else {
            Intent intent = new Intent(this.activity, MainActivity.class);
            this.activity.startActivity(intent);
            this.activity.finish();
        }
    }

    @Override
    protected Boolean doInBackground(String... params){
        String username, password, remember, testId;
        Boolean success;

        username = params[0];
        password = params[1];
        remember = params[2];
        testId = params[3];

        try {
            ZalvinorClient.loginUser(username, password, remember, testId);
            // Settings are written only after loginUser returns without throwing.
            SharedPreferences.Editor editor = Settings.getEditor();
            editor.putBoolean("loggedIn", true);
            editor.putString("username", username);
            editor.commit();
            success = true;
        } catch(ZalvinorClientException e){
            // The exception message is passed to the activity's getString to get the text shown in
            // the alert.
            String message = this.activity.getString(e.getMessage());
            this.alertDialogBuilder.setMessage(message);
            success = false;
        }

        return success;
    }
}
