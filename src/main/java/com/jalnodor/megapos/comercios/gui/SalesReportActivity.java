/*
 * Shows the store's sales report in an expandable list of groups and child lines. A background
 * task asks ComerciosBizManager to refresh the sales report for a given count. The task then
 * reloads the grouped data on the UI thread and installs a new adapter. This happens once on
 * creation with count 0, and again with count 10 from the menu. Back navigation is redirected to
 * ChargeActivity.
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

public class SalesReportActivity extends MainActivity
{

	private View vwProgressBar;
	private View vwSalesReportForm;
	private ExpandableListView lvSalesReport;
	/**
	 * Group title to child lines, in the insertion order returned by the manager.
	 */
	LinkedHashMap<String, ArrayList<String>> sales;
	List<String> expandableListTitle;
	SalesExpandableListAdapter listAdapter;

    public class UserSalesReportTask extends AsyncTask<String, Void, Boolean>
    {
    	private String retMsg;

	    @Override
	    protected final Boolean doInBackground(String... params)
	    {		    	
	        try
			{
	        	// Missing parameter gives a count of 0; an unparsable one throws and ends the task
	        	// with false.
	        	int count = params.length > 0 ? Integer.parseInt(params[0]) : 0;
				((ComerciosBizManager)bizMgr).updateSalesReport(count);
				return true;
		    }
	        catch(Exception e)
			{
		        // Stored for the timeout check in onPostExecute; may be null.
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
	        // Runs on the UI thread after a success or a failure, so the list always reflects the
	        // manager's current data.
	        getSales();
	        showProgress(false);
		    // A notification is shown only when a failed update's message contains
		    // "SocketTimeoutException".
		    if(success == false && retMsg != null && retMsg.contains("SocketTimeoutException"))
		    	notifyTimeout();
	    }
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales_report);
		setTitle(getString(R.string.title_activity_sales_report));
	
		vwProgressBar = findViewById(R.id.progressbar);
		vwSalesReportForm = findViewById(R.id.sales_report_form);
		lvSalesReport = findViewById(R.id.sales_report);
		showProgress(true);
		UserSalesReportTask usrTask = new UserSalesReportTask();
		// Initial load requests a count of 0.
		usrTask.execute("0");
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stores_sales_report, menu);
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
				UserSalesReportTask usrTask = new UserSalesReportTask();
				usrTask.execute("10");
				// Called right after execute starts the task, so it redraws the existing data; the
				// task's onPostExecute redraws again once the update completes.
				getSales();
				break;
			}
			default:
				r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	
	protected void getSales()
	{
        sales = ((ComerciosBizManager)bizMgr).getSalesReport();
        // Titles are copied in key order so click positions can index back into the map.
        expandableListTitle = new ArrayList<String>(sales.keySet());
        // Takes the two status colours and the "completed" label along with the data.
        listAdapter = new SalesExpandableListAdapter(
        		this,
        		expandableListTitle,
        		sales,
        		getResources().getColor(R.color.ok_green),
        		getResources().getColor(R.color.error_red),
        		getString(R.string.RecMsg_Status_Completed)
        );
        lvSalesReport.setAdapter(listAdapter);
        lvSalesReport.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v,
					int groupPosition,
					int childPosition,
					long id)
			{
				// The toast text is built as "group -> child" from the title list and the map.
				Toast.makeText(getApplicationContext(),
						expandableListTitle.get(groupPosition) + " -> " + sales
							.get(expandableListTitle.get(groupPosition))
							.get(childPosition), Toast.LENGTH_SHORT).show();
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
    	// Passes this screen's progress bar and form so the inherited helper can swap their
    	// visibility.
    	showProgress(show, this, vwProgressBar, vwSalesReportForm);
    }
    
	@Override
	public void onBackPressed()
	{
		// Back always replaces this screen with the charge screen.
		Intent _intent = new Intent(this, ChargeActivity.class);
		startActivity (_intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here without calling super: it shows progress, opens the charge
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
