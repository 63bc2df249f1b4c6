/*
 * Shows the store's purchases-and-sales report in an expandable list. On creation, and when the
 * "last 10" update is chosen, a background task asks ComerciosBizManager to refresh the report for
 * a given count. The task then reloads the grouped data on the UI thread and builds a new adapter.
 * Both the task and the activity toggle the progress view through the inherited helper. Back
 * navigation always leads to ChargeActivity rather than the previous screen.
 */
package com.jalnodor.megapos.comercios.gui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;
import com.jalnodor.megapos.comercios.gui.utils.SalesExpandableListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PurchasesSalesReportActivity extends MainActivity {

	private View vwProgressBar;
	private View vwPurchasesSalesReportForm;
	private ExpandableListView lvPurchasesSalesReport;
	/**
	 * Maps each group title to its child lines; LinkedHashMap keeps the manager's insertion order,
	 * so groups are shown in that order.
	 */
	LinkedHashMap<String, ArrayList<String>> operations;
	List<String> expandableListTitle;
	SalesExpandableListAdapter listAdapter;

    /**
     * The first string parameter is the number of operations to request; it is parsed inside the
     * background thread.
     */
    public class UserPurchasesSalesReportTask extends AsyncTask<String, Void, Boolean> {
    	
    	private String retMsg;

	    @Override
		protected final Boolean doInBackground(String... params)
	    {		    	
			try
			{
				// No parameter gives 0. "10" gives 10. A non-numeric string throws
				// NumberFormatException, which the catch below turns into a false result.
				int count = params.length > 0 ? Integer.parseInt(params[0]) : 0;				
				((ComerciosBizManager)bizMgr).updatePurchasesSalesReport(count);
				return true;			
		    }
	        catch(Exception e)
			{
		        // Kept for onPostExecute; it can be null when the exception has no message.
		        retMsg = e.getMessage();
				return false;
			}
	    }

	    @Override
	    protected void onPreExecute()
	    {
		    super.onPreExecute();
		    showProgress(true);
	    }

	    @Override
	    protected void onPostExecute(final Boolean success)
	    {
	        // The list is rebuilt even when the update failed, so it shows whatever data the
	        // manager currently holds.
	        getOperations();
	        showProgress(false);
		    // Only failures whose message mentions a socket timeout raise a notification; other
		    // failures just leave the reloaded list on screen.
		    if(success == false && retMsg != null && retMsg.contains("SocketTimeoutException"))
		    	notifyTimeout();
	    }
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchases_sales_report);
		setTitle(getString(R.string.title_activity_purchases_sales_report));

		vwProgressBar = findViewById(R.id.progressbar);
		vwPurchasesSalesReportForm = findViewById(R.id.purchases_sales_report_form);
		lvPurchasesSalesReport = findViewById(R.id.purchases_sales_report);
		showProgress(true);
		UserPurchasesSalesReportTask usrTask = new UserPurchasesSalesReportTask();
		// "0" is the count for the first load when the screen opens.
		usrTask.execute("0");
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stores_purchases_sales_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = true;

		int id = item.getItemId();

		switch(id)
		{
			case R.id.action_update_report_last_10:
			{
				showProgress(true);
				UserPurchasesSalesReportTask usrTask = new UserPurchasesSalesReportTask();
				usrTask.execute("10");
				// This runs as soon as execute returns, before the background update finishes, so
				// it shows the old data until onPostExecute rebuilds the list again.
				getOperations();
				break;
			}
			default:
				r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	
	protected void getOperations()
	{
        operations = ((ComerciosBizManager)bizMgr).getPurchasesSalesReport();
        // The key order is copied into a list so group positions from click events can be turned
        // back into map keys.
        expandableListTitle = new ArrayList<String>(operations.keySet());
        listAdapter = new SalesExpandableListAdapter(
        		this,
        		expandableListTitle,
        		operations,
        		getResources().getColor(R.color.ok_green),
        		getResources().getColor(R.color.error_red),
        		getString(R.string.RecMsg_Status_Completed));
        lvPurchasesSalesReport.setAdapter(listAdapter);
        lvPurchasesSalesReport.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v,
					int groupPosition,
					int childPosition,
					long id)
			{
				// Shows the clicked group's title and child text, looked up through the same title
				// list the adapter was built from.
				Toast.makeText(getApplicationContext(),
						expandableListTitle.get(groupPosition) + " -> " + operations
							.get(expandableListTitle.get(groupPosition))
							.get(childPosition), Toast.LENGTH_SHORT).show();
				// Returning false leaves the click unconsumed, so the list view's default handling
				// still applies.
				return false;
			}
        });
	}
	
	protected void notifyTimeout()
	{
		notifyTimeout(this);
	}

    /**
     * Shows the progress UI and hides the initial or operation result forms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(boolean show)
    {
		// Passes this screen's own progress bar and form to the inherited helper, which switches
		// which one is visible.
		showProgress(show, this, vwProgressBar, vwPurchasesSalesReportForm);
    }
    
	@Override
	public void onBackPressed()
	{
		// Back always goes to the charge screen and closes this one, whatever screen was open
		// before.
		Intent _intent = new Intent(this, ChargeActivity.class);
		startActivity (_intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is handled here without calling super: it shows progress, opens the charge
		// screen and finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showProgress(true);
			Intent _intent = new Intent(this, ChargeActivity.class);
			startActivity (_intent);	
			finish();
		    return false;
		}

	    return super.onKeyDown(keyCode, event);
	}
}
