/*
 * Shows the login form and, when its button is pressed, hands the typed values to a new LoginTask;
 * the register button opens RegisterActivity on top of this screen. The views are looked up once
 * in onCreate, and their text is read only inside the click handlers, so each task gets the fields
 * as they stand at that click.
 */
package com.zalvinor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvinor.android.task.LoginTask;

/**
 * Login form; LoginTask opens MainActivity after a successful login.
 */
public class LoginActivity extends ZalvinorActivity {

	private EditText loginText;
	private EditText passwordText;
	private CheckBox rememberBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		loginText = (EditText)findViewById(R.id.textfield_login);
		passwordText = (EditText)findViewById(R.id.textfield_password);
		rememberBox = (CheckBox)findViewById(R.id.checkbox_remember);

		((Button)findViewById(R.id.button_login)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh task is built for every click. Everything goes as strings in a fixed
				// order: login, password, the checkbox as "true" or "false", then the test id
				// resource.
				new LoginTask(LoginActivity.this).execute(loginText.getText().toString(),
						passwordText.getText().toString(), Boolean.toString(rememberBox.isChecked()),
						getString(R.string.test_id));
			}
		});

		((Button)findViewById(R.id.button_register)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});
	}
}
