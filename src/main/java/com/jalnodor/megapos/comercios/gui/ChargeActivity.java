/*
 * Runs the charge screen, where the user picks a service, enters a phone number and an amount, and
 * charges it against either the balance or the commission shown on two buttons. onCreate fills the
 * service spinner and starts a balance refresh. A charge button validates the form,
 * ConfirmChargeTask fetches a confirmation text, and its OK button starts ChargeTask, which
 * performs the charge, repaints the buttons and posts a notification. Leaving the phone field with
 * no service chosen runs GetLastChargedServiceTask to preselect one. All tasks share the
 * serviceName, balance and commission fields.
 */
package com.jalnodor.megapos.comercios.gui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ChargeException;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;
import com.jalnodor.megapos.gui.util.MoneyTextWatcher;
import com.jalnodor.megapos.gui.util.Notification.NotificationType;

import java.util.List;

public class ChargeActivity extends MainActivity {

	/**
	 * Swapped against the form by showProgress while a request runs.
	 */
	private View vwProgressBar;
	private View vwChargeForm;

	private Button btnChargeBalance;
	private Button btnChargeCommission;

	/**
	 * Row 0 is the placeholder label added in getServices. It is kept as a field so
	 * GetLastChargedServiceTask can look up a service's row.
	 */
	ArrayAdapter<String> dataAdapter;

	private EditText etPhoneNumber;
	private EditText etAmount;
	private Spinner spnServices;

	/**
	 * Set by the spinner listener and null when nothing is selected. attemptCharge,
	 * ConfirmChargeTask and ChargeTask each read it.
	 */
	private String serviceName;

	/**
	 * Last values painted on the buttons, reused when a refresh or charge fails. Both stay 0.0
	 * until the first successful update.
	 */
	private double balance;
	private double commission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		setTitle(getString(R.string.title_activity_charge));

		vwProgressBar = findViewById(R.id.progressbar);
		vwChargeForm = findViewById(R.id.charge_form);

		btnChargeBalance = findViewById(R.id.charge_button_balance);
		btnChargeCommission = findViewById(R.id.charge_button_commission);

		etPhoneNumber = findViewById(R.id.phone_number);
		etAmount = findViewById(R.id.amount);
		spnServices = findViewById(R.id.serviceId);

		// Request user balance data and services every time this activity is
		// created
		showProgress(true);
		// The service list loads synchronously on the UI thread, while the balance comes from a
		// background task.
		getServices();
		UserBalanceUpdateTask ubuTask = new UserBalanceUpdateTask();
		ubuTask.execute((Void) null);

		etAmount.addTextChangedListener(new MoneyTextWatcher(etAmount));

		spnServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				spnServices.setSelection(position);
				serviceName = (String) spnServices.getSelectedItem();
				double price;
				try {
					// A fixed price above zero fills and locks the amount, so 5000.7 is shown as
					// formatCurrency(5000). A price of zero or less unlocks the field and writes a
					// formatted zero only if it is empty. Exceptions leave the field as it was.
					price = ((ComerciosBizManager) bizMgr).getServicePrice(serviceName);
					if (price > 0) {
						etAmount.setText(MoneyTextWatcher.formatCurrency((int)price));
						etAmount.setEnabled(false);
					} else {
						if (etAmount.getText().toString().equals("")) {
							etAmount.setText(MoneyTextWatcher.formatCurrency(0));
						}
						etAmount.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				serviceName = null;
			}
		});

		etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs the lookup only on focus loss while the placeholder is still selected, so a
				// service the user already chose is never replaced.
				if (!hasFocus) {
					final String servicioEscogido = (String) spnServices.getSelectedItem();
					final String noServicios = getString(R.string.label_select_a_service);
					if (servicioEscogido.equals(noServicios)) {
						attemptGetLastChargedService();
					}
				}
			}
		});

		btnChargeBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// "Saldo" and "Comision" go to the server as the origin and are matched literally
				// in ChargeTask's dialog switch, so all three places must agree.
				attemptCharge("Saldo");
			}
		});

		btnChargeCommission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptCharge("Comision");
			}
		});
	}

	/**
	 * Inserts the placeholder at index 0 of the returned list, so getServiceList must return a
	 * list that accepts add.
	 */
	protected void getServices() {
		List<String> services = ((ComerciosBizManager) bizMgr).getServiceList();
		services.add(0, this.getString(R.string.label_select_a_service));
		dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, services) {

			@Override
			@NonNull
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				// Forces black text on the closed spinner view. attemptCharge later recolors that
				// same view red to flag a missing service.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(getResources().getColor(R.color.text_black));
				return view;
			}
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnServices.setAdapter(dataAdapter);
	}

	/**
	 * Checks the service, then the phone, then the amount, and flags only the first empty one. The
	 * spinner error is shown by rewriting the selected row's text, not the adapter data.
	 */
	private void attemptCharge(String origin) {
		// Reset errors.
		etPhoneNumber.setError(null);
		etAmount.setError(null);

		if (serviceName.isEmpty() || serviceName.equals(getString(R.string.label_select_a_service))) {
			TextView errorText = (TextView) spnServices.getSelectedView();
			errorText.setError("");
			errorText.setTextColor(getResources().getColor(R.color.error_red));
			errorText.setText(getString(R.string.error_field_required));

		} else {
			if (etPhoneNumber.getText().toString().isEmpty()) {
				etPhoneNumber.setError(getString(R.string.error_field_required));
			} else if (etAmount.getText().toString().isEmpty()) {
				etAmount.setError(getString(R.string.error_field_required));
			} else {
				// ConfirmChargeTask shows progress again in onPreExecute, so this call only covers
				// the gap before it starts.
				showProgress(true);
				ConfirmChargeTask cct = new ConfirmChargeTask(
						origin, 
						etPhoneNumber.getText().toString(),
						MoneyTextWatcher.parseInt(etAmount.getText().toString())
					);
				cct.execute((Void) null);
			}
		}
	}

	/**
	 * An empty phone field starts no request.
	 */
	private void attemptGetLastChargedService() {
		if (!etPhoneNumber.getText().toString().isEmpty()) {
			GetLastChargedServiceTask glcst = new GetLastChargedServiceTask(etPhoneNumber.getText().toString());
			glcst.execute((Void) null);
		}
	}

	/**
	 * Represents an asynchronous operation that performs a charge on the
	 * server. If it succeeds, reset the text of the Buttons with the user
	 * balance data and notify the user.
	 * 
	 */
	public class ChargeTask extends AsyncTask<Void, Void, Boolean> {
		private String origin;
		private String phone;
		private String servName;
		private int value;

		/**
		 * Exception message, later searched for "SocketTimeoutException" to tell a timeout from a
		 * refusal.
		 */
		private String retMsg;
		private ComerciosBizManager.UserBalanceData userBalanceData;
		
		/**
		 * Reads phone, amount and service from the form when it is built, that is, when OK is
		 * pressed in the confirmation dialog. The snapshot matters because the in-progress
		 * dialog's button clears those fields while the request runs.
		 */
		ChargeTask(String origin) {
			this.phone = etPhoneNumber.getText().toString();
			this.origin = origin;
			this.servName = serviceName;
			this.value = MoneyTextWatcher.parseInt(etAmount.getText().toString());
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This non-cancelable dialog appears before the request is sent. Its button clears the
			// form and shows the used button as pending until onPostExecute rewrites it on
			// success or refusal.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChargeActivity.this);
	    	alertDialog.setTitle(ChargeActivity.this.getString(R.string.label_charge_in_progress));
	    	alertDialog.setMessage(ChargeActivity.this.getString(R.string.RecMsg_Text_Charge_In_Progress));
	    	alertDialog.setCancelable(false);
	    	alertDialog.setPositiveButton(ChargeActivity.this.getString(R.string.btn_back), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	etPhoneNumber.setText("");
	    			etAmount.setText("");
	    			etAmount.setEnabled(true);
	    			switch(origin){
	    			case "Saldo":
	    				btnChargeBalance.setText(String
        						.format(getResources().getString(R.string.label_charge_balance),
        								getResources().getString(R.string.RecMsg_Pending_For_Update)));
	    				break;
	    			case "Comision":
	    				btnChargeCommission.setText(String
        						.format(getResources().getString(R.string.label_charge_commission),
        								getResources().getString(R.string.RecMsg_Pending_For_Update)));
	    				break;
	    			}
	    	    }
	    	});
	    	alertDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// A non-null result means success. A null result with no exception gives false and
				// leaves retMsg null.
				userBalanceData = ((ComerciosBizManager) bizMgr).charge(phone,origin,servName,value);
				result = (userBalanceData != null);
			} catch (ChargeException e) {
				retMsg = e.getMessage();
				// Every ChargeException type currently maps to false.
				switch (e.type) {
				default:
					result = false;
					break;
				}
			} catch (Exception e) {
				retMsg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			if (success) {
				// The balance and commission are truncated to int before being stored and shown.
				setButtonsBalance((int)userBalanceData.balance, (int)userBalanceData.commission);
				notifySuccess(phone, MoneyTextWatcher.formatCurrency(value), origin, servName);
			} else if (retMsg != null && retMsg.contains("SocketTimeoutException")) {
				notifyChargeTimeout(phone, MoneyTextWatcher.formatCurrency(value), origin, servName);
			} else {
				// A refused charge leaves the balance as it was.
				setButtonsBalance(ChargeActivity.this.balance, ChargeActivity.this.commission);
				notifyError(phone, MoneyTextWatcher.formatCurrency(value), origin, servName, retMsg);
			}
		}
	}

	/**
	 * Represents an asynchronous operation that gets a charge confirmation text
	 * from server. If it succeeds, asks the user to confirm the charge.
	 * 
	 */
	public class ConfirmChargeTask extends AsyncTask<Void, Void, Boolean> {
		private String origin;
		private String phone;
		private int amount;

		private String confirmText;
		private String retMsg;

		ConfirmChargeTask(String origin, String phone, int amount) {
			this.origin = origin;
			this.phone = phone;
			this.amount = amount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Uses the activity's serviceName as it is when this runs, not a value captured at
				// construction.
				confirmText = ((ComerciosBizManager) bizMgr).GetChargeConfirmText(phone, origin, serviceName, amount);
				result = (confirmText != null);
			} catch (ChargeException e) {
				retMsg = e.getMessage();
				switch (e.type) {
				default:
					result = false;
					break;
				}
			} catch (Exception e) {
				retMsg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			if (success) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChargeActivity.this);
				alertDialog.setTitle(ChargeActivity.this.getString(R.string.prompt_confirm_charge));
				alertDialog.setMessage(confirmText);
				// OK builds ChargeTask, which reads the form again rather than this task's phone
				// and amount. Cancel does nothing.
				alertDialog.setPositiveButton(ChargeActivity.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ChargeTask ct = new ChargeTask(origin);
						ct.execute((Void) null);
					}
				});

				// Setting Negative "Cancel" Button
				alertDialog.setNegativeButton(ChargeActivity.this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alertDialog.show();
			} else {
				// A timeout gets the inherited generic notice. Any other failure shows retMsg,
				// which is null when the server returned no text without an exception.
				if (retMsg != null && retMsg.contains("SocketTimeoutException")) {
					notifyTimeout();
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChargeActivity.this);
					// Setting Dialog Title
					alertDialog.setTitle(ChargeActivity.this.getString(R.string.prompt_confirm_charge));
					// Setting Dialog Message
					alertDialog.setMessage(retMsg);
					alertDialog.setNeutralButton(ChargeActivity.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					// Showing Alert Message
					alertDialog.show();

				}
			}

		}
	}

	/**
	 * Represents an asynchronous operation that gets from server the last
	 * service charged to a phone number. If it succeeds, selects that service
	 * in the spinner.
	 * 
	 */
	public class GetLastChargedServiceTask extends AsyncTask<Void, Void, Boolean> {
		private String phone;
		/**
		 * Shadows the activity field. The activity's serviceName changes only if setSelection
		 * triggers the spinner listener.
		 */
		private String serviceName;
		private String retMsg;

		GetLastChargedServiceTask(String phone) {
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				serviceName = ((ComerciosBizManager) bizMgr).GetLastChargedService(phone);
				result = (serviceName != null);
			} catch (ChargeException e) {
				retMsg = e.getMessage();
				switch (e.type) {
				default:
					result = false;
					break;
				}
			} catch (Exception e) {
				retMsg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			if (success) {
				// ArrayAdapter.getPosition returns -1 for a name that is not in the list.
				spnServices.setSelection(dataAdapter.getPosition(serviceName));
			}
		}
	}

	/**
	 * Represents an asynchronous operation that requests user balance data from
	 * server. If it succeeds, reset the text of the Buttons with the user
	 * balance data.
	 * 
	 */

	public class UserBalanceUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private ComerciosBizManager.UserBalanceData balanceData;
		private String retMsg;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				balanceData = ((ComerciosBizManager) bizMgr).updateUserBalanceData();
				result = balanceData != null;
			} catch (Exception e) {
				retMsg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			if (success) {
				setButtonsBalance((int) balanceData.balance, (int)balanceData.commission);
			} else {
				if (retMsg != null && retMsg.contains("SocketTimeoutException")) {
					notifyTimeout();
				}
				// On failure the buttons are repainted with the cached values, and a timeout also
				// posts a notice.
				setButtonsBalance(ChargeActivity.this.balance, ChargeActivity.this.commission);
			}
		}

	}

	/**
	 * Success always passes id 0, while the error and timeout notices take ntfId++ so each call
	 * gets a new id. Formatting errors are only printed.
	 */
	protected void notifySuccess(String number, String value, String origin, String serviceName) {
		try {
			String title = getResources().getString(R.string.RecMsg_Title_Success) + number;
			String subtitle = getResources().getString(R.string.RecMsg_Subtitle_Success);
			String ticker = getResources().getString(R.string.RecMsg_Ticker_Success);
			String text = String.format(getResources().getString(R.string.RecMsg_Text_Success), number, value, origin, serviceName);
			notify(ChargeActivity.this, NotificationType.ok, 0, title, subtitle, ticker, text);
		} catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Title and subtitle use the same string. msgError may be null.
	 */
	protected void notifyError(String number, String value, String origin, String serviceName, String msgError) {
		String title = getResources().getString(R.string.RecMsg_Title_Failed) + number;
		String subtitle = getResources().getString(R.string.RecMsg_Title_Failed) + number;
		String ticker = getResources().getString(R.string.RecMsg_Ticker_Failed);
		String text = String.format(getResources().getString(R.string.RecMsg_Text_Failed), number, value, origin, serviceName, msgError);

		notify(ChargeActivity.this, NotificationType.error, ntfId++, title, subtitle, ticker, text);
	}

	protected void notifyChargeTimeout(String number, String value, String origin, String serviceName) {
		String title = getResources().getString(R.string.RecMsg_Title_Timeout) + number;
		String subtitle = getResources().getString(R.string.RecMsg_Title_Timeout) + number;
		String ticker = getResources().getString(R.string.RecMsg_Ticker_Timeout);
		String text = String.format(getResources().getString(R.string.RecMsg_Text_Timeout_Charge), number, value, origin, serviceName);
		notify(ChargeActivity.this, NotificationType.warning, ntfId++, title, subtitle, ticker, text);
	}

	protected void notifyTimeout() {
		notifyTimeout(ChargeActivity.this);
	}

	/**
	 * Stores the exact doubles but displays truncated ints, so 1234.9 shows as
	 * formatCurrency(1234). The labels are format strings with one placeholder.
	 */
	protected void setButtonsBalance(double balance, double commission) {
		this.balance = balance;
		this.commission = commission;
		btnChargeBalance.setText(String.format(getResources().getString(R.string.label_charge_balance), MoneyTextWatcher.formatCurrency((int)balance)));
		btnChargeCommission.setText(String.format(getResources().getString(R.string.label_charge_commission), MoneyTextWatcher.formatCurrency((int)commission)));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		showProgress(show, ChargeActivity.this, vwProgressBar, vwChargeForm);
	}
	
	/**
	 * Back always opens SalesReportActivity and finishes this screen instead of returning to the
	 * previous one.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(ChargeActivity.this, SalesReportActivity.class);
		startActivity(intent);
		// This will cause your main activity to be closed and not to remain
		// in the back stack of the new started one
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Shows progress, opens SalesReportActivity and finishes, the same route as onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
		    showProgress(true);
		    Intent intent = new Intent(ChargeActivity.this, SalesReportActivity.class);
			startActivity(intent);
			// This will cause your main activity to be closed and not to remain
			// in the back stack of the new started one
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
