/*
 * Store-side main screen. Before the parent setup runs, it installs a ComerciosBizManager into the
 * inherited bizMgr field. It also configures the action bar and routes menu choices to the charge,
 * sales report and purchases/sales report screens. The report activities extend this class, so
 * they inherit the menu routing and the timeout notification helper.
 */
package com.jalnodor.megapos.comercios.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;
import com.jalnodor.megapos.gui.util.Notification.NotificationType;

public class MainActivity  extends com.jalnodor.megapos.gui.MainActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the field already holds the store manager while the
		// parent activity runs its own initialisation.
		bizMgr = new ComerciosBizManager(this, R.raw.ormlite_config);
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stores_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent _intent = null;
		
		int id = item.getItemId();
		// The manager is destroyed on every menu selection before the switch, including ids that
		// fall through to the parent handler.
		bizMgr.destroy();
		switch(id)
		{
			case R.id.action_charge:
				_intent = new Intent(this, ChargeActivity.class);
				startActivity(_intent);
				// Finishing here keeps the main screen off the back stack once another screen has
				// been opened.
				finish();
				return true;
			case R.id.action_sales_report:
				_intent = new Intent(this, SalesReportActivity.class);
				startActivity(_intent);
				finish();
				return true;
			case R.id.action_purchases_sales_report:
				_intent = new Intent(this, PurchasesSalesReportActivity.class);
				startActivity(_intent);
				finish();
				return true;
			case R.id.action_exit:
				finish();
				return true;
		}

		// Ids not matched above, including ones added by subclass menus, are delegated to the
		// parent activity.
		return super.onOptionsItemSelected(item);
	}
	
	protected void notifyTimeout(MainActivity context)
	{
		String txtContentTitle = getResources().getString(R.string.RecMsg_Title_Timeout);
		String txtTitle = getResources().getString(R.string.RecMsg_Title_Timeout);
		String txtTicker = getResources().getString(R.string.RecMsg_Ticker_Timeout);
		// Called with no format arguments, so the string is used as it is.
		String txtContentText = String.format(getResources().getString(R.string.RecMsg_Text_Timeout));
        // Post-incrementing ntfId gives each call a new notification id, so a later timeout does
        // not replace an earlier one.
        notify(context, NotificationType.warning, ntfId++, txtContentTitle, txtTitle, txtTicker, txtContentText);
	}
}
