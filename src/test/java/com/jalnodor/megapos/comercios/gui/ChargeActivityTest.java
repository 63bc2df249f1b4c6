/*
 * Drives the charge screen through Robolectric: it fills the form, presses the buttons and answers
 * the dialogs. It then checks the button labels, the system notifications and the stored sales.
 * The helpers call idle after each step so that spinner callbacks and background results reach the
 * screen before any assertion.
 */
package com.jalnodor.megapos.comercios.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnodor.megapos.BackendTest;
import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest extends BackendTest
{
	private ComerciosBizManager mgr;
	private ChargeActivity activity;
	private Spinner services;

	private void open() throws Exception
	{
		// Logs in first, so the screen finds a user and its balances when it is created.
		mgr = loggedIn("1001", "tienda1");
		activity = Robolectric.setupActivity(ChargeActivity.class);
		idle();
		services = (Spinner) activity.findViewById(R.id.serviceId);
	}

	private void select(String service)
	{
		// Selects an item by its shown text; idle delivers the spinner's selection callback before
		// the caller looks at the form.
		for (int i = 0; i < services.getCount(); i++)
			if (services.getItemAtPosition(i).equals(service))
				services.setSelection(i);
		idle();
	}

	private EditText field(int id)
	{
		return (EditText) activity.findViewById(id);
	}

	private String button(int id)
	{
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/** Fills the form and presses "charge from balance". */
	private void askToChargeFromBalance(String service, String phone, String amount)
	{
		select(service);
		field(R.id.phone_number).setText(phone);
		field(R.id.amount).setText(amount);
		activity.findViewById(R.id.charge_button_balance).performClick();
		idle();
	}

	private static void pressPositiveButton()
	{
		// Answers the most recent dialog, whether that is the confirmation or the one shown while
		// sending.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the form, presses "charge from balance" and answers the confirmation with OK. */
	private void chargeFromBalance(String service, String phone, String amount)
	{
		askToChargeFromBalance(service, phone, amount);
		pressPositiveButton();
	}

	private Notification lastNotification()
	{
		// Returns the newest notification, which is the last in the list.
		List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	@Test
	public void opensWithTheServicesAndTheBalanceOnTheButtons() throws Exception
	{
		open();
		// Five items: the select-a-service prompt, then the four services.
		assertEquals(5, services.getCount());
		assertEquals(activity.getString(R.string.label_select_a_service), services.getItemAtPosition(0));
		assertEquals("Movistar", services.getItemAtPosition(1));
		// Both amounts use the money format, so 50000 shows as $50,000.
		assertEquals(String.format(activity.getString(R.string.label_charge_balance), "$50,000"), button(R.id.charge_button_balance));
		assertEquals(String.format(activity.getString(R.string.label_charge_commission), "$2,500"), button(R.id.charge_button_commission));
	}

	@Test
	public void fixedPriceFillsAndLocksTheAmount() throws Exception
	{
		open();
		EditText amount = field(R.id.amount);
		select("Claro");
		assertTrue(amount.isEnabled());
		amount.setText("12345");
		assertEquals("$12,345", amount.getText().toString());

		select("Paquete Claro 3 días");
		// A fixed-price service fills in its price and disables the field; choosing an open-price
		// service enables it again.
		assertEquals("$5,000", amount.getText().toString());
		assertFalse(amount.isEnabled());
		select("Tigo");
		assertTrue(amount.isEnabled());
	}

	@Test
	public void leavingThePhoneSelectsTheServiceLastChargedToIt() throws Exception
	{
		open();
		mgr.charge("3001234567", "Saldo", "Tigo", 1000);
		EditText phone = field(R.id.phone_number);
		phone.requestFocus();
		phone.setText("3001234567");
		// Moving focus off the phone field starts the lookup of the service last charged to that
		// number.
		field(R.id.amount).requestFocus();
		idle();
		assertEquals("Tigo", services.getSelectedItem());
	}

	@Test
	public void confirmableServiceIsConfirmedOrRefusedByTheService() throws Exception
	{
		open();
		askToChargeFromBalance("Tigo", "3001234567", "60000");
		assertEquals(activity.getString(R.string.prompt_confirm_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// 60000 is more than the 50000 balance, so the dialog shows the refusal text in place of
		// the confirmation.
		assertEquals("Fondos insuficientes en Saldo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		askToChargeFromBalance("Tigo", "3001234567", "4000");
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// 4000 fits the balance; the confirmation opens with the form's lines and the operator
		// line.
		assertTrue(text, text.startsWith("Servicio: Tigo\nFondo: Saldo\nOperador: Tigo\nNúmero: 3001234567\nValor: 4000\n"));
	}

	@Test
	public void chargeFromBalanceUpdatesTheButtonsAndNotifies() throws Exception
	{
		open();
		chargeFromBalance("Claro", "3001234567", "2000");
		// A successful charge leaves 50000 − 2000 = 48000.
		assertEquals(String.format(activity.getString(R.string.label_charge_balance), "$48,000"), button(R.id.charge_button_balance));
		Notification n = lastNotification();
		// This is the info icon, which notify picks for the ok type.
		assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
		assertEquals(activity.getString(R.string.RecMsg_Title_Success) + "3001234567", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Exitosa", storedSales().get(0).estado);
	}

	@Test
	public void chargeLargerThanTheBalanceIsNotifiedAsAnError() throws Exception
	{
		open();
		askToChargeFromBalance("Claro", "3001234567", "60000");
		List<Runnable> sending = new ArrayList<>();
		// From here on, tasks are queued instead of run, so the send waits until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(sending::add);
		pressPositiveButton();
		// The user leaves the in-progress dialog before the refusal arrives.
		pressPositiveButton();
		// Runs the queued send; idle then delivers its result to the screen.
		sending.get(0).run();
		idle();
		assertEquals(String.format(activity.getString(R.string.label_charge_balance), "$50,000"), button(R.id.charge_button_balance));
		Notification n = lastNotification();
		// The error icon matches the error type, and the balance label is still $50,000.
		assertEquals(android.R.drawable.stat_notify_error, n.getSmallIcon().getResId());
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith("Recarga Rechazada"));
		assertEquals("Rechazada", storedSales().get(0).estado);
	}

	@Test
	public void timedOutChargeIsNotifiedAsATimeOut() throws Exception
	{
		open();
		// The silent server takes the connection but never answers. With the 300 ms time-out from
		// pointAtSilentServer, the charge times out, and the try closes the socket afterwards.
		try (ServerSocket silent = pointAtSilentServer())
		{
			chargeFromBalance("Claro", "3001234567", "2000");
		}
		Notification n = lastNotification();
		// A time-out is posted with the warning icon and stored as Desconocido, not as refused.
		assertEquals(android.R.drawable.ic_dialog_alert, n.getSmallIcon().getResId());
		assertEquals(activity.getString(R.string.RecMsg_Title_Timeout) + "3001234567", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Desconocido", storedSales().get(0).estado);
	}

	@Test
	public void chargeWithoutServiceFlagsTheSpinnerAndSendsNothing() throws Exception
	{
		open();
		askToChargeFromBalance(activity.getString(R.string.label_select_a_service), "3001234567", "2000");
		// The spinner's own view shows the required-field error. No confirmation dialog opens and
		// no sale is stored.
		assertEquals(activity.getString(R.string.error_field_required), ((TextView) services.getSelectedView()).getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(storedSales().isEmpty());
	}
}
