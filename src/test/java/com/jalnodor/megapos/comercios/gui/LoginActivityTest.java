/*
 * Drives LoginActivity under Robolectric. Most tests fill the user and password fields, click
 * sign-in and call idle(), then check three things: which activity starts next, whether the login
 * screen is finishing, and which field carries an error. The last test instead records two logins
 * through loggedIn and reads the suggestions offered by the user field.
 */
package com.jalnodor.megapos.comercios.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jalnodor.megapos.BackendTest;
import com.jalnodor.megapos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest
{
	private LoginActivity activity;

	/**
	 * Each call sets up a new activity and replaces the field, so later assertions see only the
	 * latest attempt. Results are read only after idle() has run following the click.
	 */
	private void logIn(String usr, String pwd)
	{
		activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.user_id)).setText(usr);
		((EditText) activity.findViewById(R.id.password)).setText(pwd);
		activity.findViewById(R.id.sign_in_button).performClick();
		idle();
	}

	private CharSequence passwordError()
	{
		return ((EditText) activity.findViewById(R.id.password)).getError();
	}

	@Test
	public void correctLogInOpensTheChargeScreen()
	{
		// With 1001/tienda1, success means ChargeActivity is the next started activity and the
		// login screen finishes itself.
		logIn("1001", "tienda1");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordStaysWithTheError()
	{
		// The same user with tienda2 must be refused. No activity starts, the screen stays open,
		// and the password field shows the incorrect-password text.
		logIn("1001", "tienda2");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_incorrect_password), passwordError().toString());
	}

	@Test
	public void emptyFieldIsFlaggedAndNothingSent()
	{
		// The stub is stopped first, so these required-field errors must appear with nothing
		// available to answer a request.
		stub.stop();
		logIn("", "tienda1");
		assertEquals(activity.getString(R.string.error_field_required),
				((EditText) activity.findViewById(R.id.user_id)).getError().toString());
		// This is a new activity, so this check sees only the empty password, not the earlier user
		// error.
		logIn("1001", "");
		assertEquals(activity.getString(R.string.error_field_required), passwordError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void userFieldOffersTheUsersSeenBeforeLatestFirst() throws Exception
	{
		loggedIn("1002", "tienda2");
		// The 5 ms pause makes the second login strictly later, and the adapter is expected to
		// list 1001, the most recent, before 1002.
		Thread.sleep(5);
		loggedIn("1001", "tienda1");
		// No click happens here; the activity is only set up so its user field's adapter can be
		// read.
		activity = Robolectric.setupActivity(LoginActivity.class);
		ListAdapter users = ((AutoCompleteTextView) activity.findViewById(R.id.user_id)).getAdapter();
		assertEquals(2, users.getCount());
		assertEquals("1001", users.getItem(0));
		assertEquals("1002", users.getItem(1));
	}
}
