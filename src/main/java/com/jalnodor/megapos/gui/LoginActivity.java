/*
 * Collects a user id and password and checks that both are filled. It then hands them, with the
 * device's IMEI and SIM serial, to bizMgr.login on a background task while a progress view
 * replaces the form. On success it opens mainActivityClass and closes itself; otherwise the
 * password field shows the service's message or a generic one. The user field suggests the ids
 * that bizMgr reports as having logged in before.
 */
package com.jalnodor.megapos.gui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.biz.IBizManager;

import java.util.List;

/**
 * Log-in screen. The subclass sets bizMgr and mainActivityClass, the screen opened after a
 * successful log-in, before onCreate.
 */
public class LoginActivity extends AppCompatActivity
{
	protected IBizManager bizMgr;
	protected Class<?> mainActivityClass;

	private AutoCompleteTextView usrView;
	private EditText pwdView;
	private View progressView;
	private View loginFormView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		usrView = findViewById(R.id.user_id);
		pwdView = findViewById(R.id.password);
		progressView = findViewById(R.id.login_progress);
		loginFormView = findViewById(R.id.login_form);

		// The users who logged in on this device are offered, latest first.
		try
		{
			// A failure here only costs the suggestions; the screen still works.
			List<String> users = bizMgr.getLoggedUsers();
			if (users != null)
				usrView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, users));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
	}

	private void attemptLogin()
	{
		// Clears the errors of an earlier attempt, so that only the current problem shows.
		usrView.setError(null);
		pwdView.setError(null);

		String usr = usrView.getText().toString();
		String pwd = pwdView.getText().toString();
		// Only the first empty field is flagged, user id before password, and nothing is sent.
		if (usr.isEmpty())
		{
			usrView.setError(getString(R.string.error_field_required));
			usrView.requestFocus();
		}
		else if (pwd.isEmpty())
		{
			pwdView.setError(getString(R.string.error_field_required));
			pwdView.requestFocus();
		}
		else
		{
			// Hiding the form keeps the button from starting a second task while one runs.
			showProgress(true);
			new UserLoginTask(usr, pwd).execute((Void) null);
		}
	}

	private void showProgress(boolean show)
	{
		progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Logs in off the UI thread with the device's IMEI and SIM serial, then opens
	 * mainActivityClass, or shows why the log-in failed.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String usr;
		private final String pwd;
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * there. It stays null when login returns false without throwing.
		 */
		private String retMsg;

		UserLoginTask(String usr, String pwd)
		{
			this.usr = usr;
			this.pwd = pwd;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Either value may stay null when the permission is missing, and is passed on as null.
			String imei = null;
			String sim = null;
			try
			{
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				sim = tm.getSimSerialNumber();
			}
			catch (SecurityException e)
			{
				// Without READ_PHONE_STATE the log-in goes on without them.
				e.printStackTrace();
			}

			try
			{
				return bizMgr.login(usr, pwd, imei, sim);
			}
			catch (Exception e)
			{
				retMsg = e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			showProgress(false);
			if (success)
			{
				startActivity(new Intent(LoginActivity.this, mainActivityClass));
				finish();
			}
			else
			{
				// A plain false from login, with no exception, falls back to the generic
				// wrong-password text.
				pwdView.setError(retMsg != null ? retMsg : getString(R.string.error_incorrect_password));
				pwdView.requestFocus();
			}
		}
	}
}
