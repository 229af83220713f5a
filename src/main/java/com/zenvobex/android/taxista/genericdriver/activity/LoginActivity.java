/*
 * Shows the driver login screen: it fills the fields from stored credentials or the owner's email,
 * checks the entered email and password locally, then asks dS to log in and opens MainActivity on
 * success. The annotated view fields are bound by Inject.into in onCreate, and the *_OnClick
 * methods are tagged as listeners of the same library, so onCreate must run before any field is
 * used. A spinner covers the login request and is hidden on either outcome.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginActivity extends DriverFragmentActivity {

	@Inject.Content
	public EditText mEmail;
	@Inject.Content
	public EditText mPassword;
	@Inject.Content
	public Button forgotPassword;
	@Inject.Content
	public Button login;
	@Inject.Content
	public ScrollView loginContainer;
	@Inject.Content
	public Button register;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_step2_passager);
		// Runs after setContentView so the annotated fields can be bound to this layout's views;
		// loginContainer is used right below.
		Inject.into(this);
		// The container gets the alternative background only when the rtaxi string resource equals
		// this fixed value; otherwise the layout's own background stays.
		if (getString(R.string.rtaxi).equals("admin@fleet-alpha.example")) {
			loginContainer.setBackgroundResource(R.drawable.esetaxi_bg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Check if we have Google Play services installed on the device.
			// If not, hide the login and register buttons.
			if (!Global.checkPlayServices(Global.getContext())) {
				login.setVisibility(View.GONE);
				register.setVisibility(View.GONE);
			}
			// Saved credentials are used only when both email and password are present; otherwise
			// only the email field is prefilled from getOwnerEmail and the password field is left
			// as it is.
			Credentials storedCreds = dS.getCredentials();
			if (storedCreds != null && storedCreds.getEmail() != null
					&& storedCreds.getPassword() != null) {
				mEmail.setText(storedCreds.getEmail());
				mPassword.setText(storedCreds.getPassword());
			} else {
				mEmail.setText(getOwnerEmail());
			}

		} catch (Exception e) {
			// Any failure above, such as in the Play services check or in reading credentials, is
			// only printed, so the screen stays usable with whatever fields were already set.
			e.printStackTrace();
		}
	}

	/**
	 * Validates the fields and logs in
	 * 
	 * @param v
	 */
	@Inject.Listener
	public void login_OnClick(View v) {
		// Checks run in a fixed order and stop at the first failure, which gets the error text and
		// the focus: empty email, email not matching the character_pattern regex, empty password,
		// then a password under 5 characters, so "abcd" fails and "abcde" passes.
		if (mEmail.getText().toString().length() == 0) {
			mEmail.setError(getString(R.string.form_error_empty_email));
			mEmail.requestFocus();
		} else if (!mEmail.getText().toString()
				.matches(getString(R.string.character_pattern))) {
			mEmail.setError(getString(R.string.form_error_invalid_email));
			mEmail.requestFocus();
		} else if (mPassword.getText().toString().length() == 0) {
			mPassword.setError(getString(R.string.login_step2_passager_error_empty_password));
			mPassword.requestFocus();
		} else if (mPassword.getText().toString().length() < 5) {
			mPassword.setError(getString(R.string.login_step2_passager_error_tooshort_password));
			mPassword.requestFocus();
		} else {
			String email = mEmail.getText().toString();

			// The company's rtaxi value is sent together with the email and password.
			Credentials cred = new Credentials(email, mPassword.getText()
					.toString(), Settings.COMPANY.getRtaxi(this));
			showSpinner(getString(R.string.spinner_message));
			dS.login(cred, new Async.Observer<DriverProtocol.SessionIDResponse>() {
				@Override
				public void onResult(DriverProtocol.SessionIDResponse session) {
					// hideSpinner runs first in both callbacks, so the spinner does not outlive
					// the request.
					hideSpinner();
					Mint.logEvent("Login");
					startActivity(new Intent(LoginActivity.this,
							MainActivity.class));
					// finish removes the login screen from the back stack, so pressing back in
					// MainActivity does not return here.
					finish();
				}

				@Override
				public void onError(Throwable ex) {
					hideSpinner();
					// The fields keep their text, so the driver can correct them and retry.
					showError(ex);
				}
			});
		}
	}

	/***
	 * 
	 * Show password recovery info
	 * 
	 * @param v
	 */
	@Inject.Listener
	public void forgotPassword_OnClick(View v){
		showInfo(getString(R.string.form_login_recover_password));
	}
	
	/***
	 * 
	 * Redirect to register form
	 * 
	 * @param v
	 */
	@Inject.Listener
	public void register_OnClick(View v) {
		startActivity(new Intent(this, RegisterFormActivity.class));
	}
}
