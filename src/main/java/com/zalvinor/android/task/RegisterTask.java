/*
 * Registers a user off the UI thread with username, email, two password entries and test id, in
 * that order, under a progress dialog. The background step sets the alert message to the success
 * label or to the error text, and onPostExecute always shows that alert. Its OK button finishes
 * the activity only when registration succeeded; otherwise the user stays on the current screen.
 */
package com.zalvinor.android.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zalvinor.android.R;
import com.zalvinor.android.ZalvinorActivity;
import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.client.ZalvinorClientException;

/*
 * Attempts to register a user.
 */
public class RegisterTask extends AsyncTask<String,Void,Void> {

    private ZalvinorActivity activity;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Written in doInBackground and read by the OK listener, which runs only after onPostExecute
     * shows the alert.
     */
    private boolean success = false;

    /**
     * The parameter is final so the OK listener can call finish on it.
     */
    public RegisterTask(final ZalvinorActivity context){
        this.activity = context;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.label_please_wait));
        this.alertDialogBuilder = new AlertDialog.Builder(context);
        this.alertDialogBuilder.setCancelable(false);
        this.alertDialogBuilder.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                if(success){
                    context.finish();
                }
            }
        });
    }

    @Override
    public void onPreExecute(){
        this.progressDialog.show();
    }

    @Override
    public void onPostExecute(Void data){
        this.progressDialog.dismiss();
        this.alertDialogBuilder.create().show();
    }

    /*
     * Attempts to register the user.
     */
    @Override
    protected Void doInBackground(String... params){
        try {
            String username, email, password, password2, testId;

            username = params[0];
            email = params[1];
            password = params[2];
            password2 = params[3];
            testId = params[4];

            ZalvinorClient.registerUser(username, email, password, password2, testId);
            this.alertDialogBuilder.setMessage(R.string.label_register_success);
            this.success = true;
        } catch(ZalvinorClientException e){
            // The exception message is passed to the activity's getString to get the alert text,
            // and success stays false.
            String message = this.activity.getString(e.getMessage());
            this.alertDialogBuilder.setMessage(message);
        }

        return null;
    }
}
