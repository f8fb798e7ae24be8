/*
 * Shows the registration form and sends its four fields, plus the test id resource, to a new
 * RegisterActivity-bound RegisterTask on each press of the register button. The back button only
 * finishes this screen, which returns to the screen below it, the LoginActivity that starts this
 * one.
 */
package com.zalvinor.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvinor.android.task.RegisterTask;

/**
 * Registration form; RegisterTask closes this screen once the account is registered.
 */
public class RegisterActivity extends ZalvinorActivity {

	private EditText usernameText;
	private EditText emailText;
	private EditText passwordText;
	private EditText passwordAgainText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		usernameText = (EditText)findViewById(R.id.textfield_username);
		emailText = (EditText)findViewById(R.id.textfield_email);
		passwordText = (EditText)findViewById(R.id.textfield_password);
		passwordAgainText = (EditText)findViewById(R.id.textfield_password_again);

		((Button)findViewById(R.id.button_register)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both password fields are passed exactly as typed and nothing here compares them.
				// AccountTest expects a mismatch to come back as an alert from the task, with this
				// screen left open.
				new RegisterTask(RegisterActivity.this).execute(usernameText.getText().toString(),
						emailText.getText().toString(), passwordText.getText().toString(),
						passwordAgainText.getText().toString(), getString(R.string.test_id));
			}
		});

		((Button)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
