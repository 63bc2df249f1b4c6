/*
 * Exercises the two report screens against charges made through the ComerciosBizManager returned
 * by loggedIn. The tests read group titles and text colours from each ExpandableListView's
 * adapter. They then add records: a charge, and for sales also a failed row written straight into
 * the local ORMLite table. Finally they click the last-10 menu item and check that the rebuilt
 * list holds the new rows in the expected order.
 */
package com.jalnodor.megapos.comercios.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalnodor.megapos.BackendTest;
import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;
import com.jalnodor.megapos.comercios.db.ComerciosDBManager;
import com.jalnodor.megapos.comercios.db.model.InformeVenta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivitiesTest extends BackendTest
{
	private ExpandableListView list(Activity activity, int id)
	{
		return (ExpandableListView) activity.findViewById(id);
	}

	/**
	 * The group view is built fresh from the adapter with no view to reuse, so the title is what
	 * the adapter produces now rather than what is on screen.
	 */
	private static String title(ExpandableListView list, int group)
	{
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)).getText().toString();
	}

	/**
	 * The text colour of the group view is how the list shows a row's status.
	 */
	private static int colour(ExpandableListView list, int group)
	{
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)).getCurrentTextColor();
	}

	@Test
	public void salesReportListsTheSalesColouredByStatus() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		// A single 1000 charge from Saldo is expected to give one group, shown in green.
		mgr.charge("3001234567", "Saldo", "Claro", 1000);
		SalesReportActivity activity = Robolectric.setupActivity(SalesReportActivity.class);
		idle();
		ExpandableListView list = list(activity, R.id.sales_report);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(activity.getColor(R.color.ok_green), colour(list, 0));

		// A sale that did not go through, stored before the service's, and a newer one there.
		InformeVenta failed = new InformeVenta();
		// With idVenta 0 and estado Fallida, the row should be titled "3110000000 [Id: 0]" and
		// shown in red.
		failed.idVenta = 0;
		failed.IdUsuario = "1001";
		failed.celular = "3110000000";
		failed.estado = "Fallida";
		// The same ormlite_config resource is used so the row lands in the table the screen reads,
		// without going through the service.
		new ComerciosDBManager(activity, R.raw.ormlite_config).getDaoInformeVentas().create(failed);
		mgr.charge("3007654321", "Saldo", "Claro", 1000);
		// After the refresh there are three groups. The newest charge (id 2) comes first and the
		// failed row with id 0 comes last. Each title is phone, then " [Id: ", then id, then "]".
		shadowOf(activity).clickMenuItem(R.id.action_update_report_last_10);
		idle();
		list = list(activity, R.id.sales_report);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("3007654321 [Id: 2]", title(list, 0));
		assertEquals("3110000000 [Id: 0]", title(list, 2));
		assertEquals(activity.getColor(R.color.error_red), colour(list, 2));

		list.expandGroup(0);
		// Flat position 1 is the first child of expanded group 0, since position 0 is the group
		// header. The toast is expected to read the group title, then " -> ", then that child.
		list.performItemClick(null, 1, 0);
		assertEquals("3007654321 [Id: 2] -> " + list.getExpandableListAdapter().getChild(0, 0), ShadowToast.getTextOfLatestToast());

		// Pressing back on a report is expected to start ChargeActivity.
		activity.onBackPressed();
		assertEquals(ChargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void purchasesSalesReportListsEveryOperationType() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		PurchasesSalesReportActivity activity = Robolectric.setupActivity(PurchasesSalesReportActivity.class);
		idle();
		ExpandableListAdapter adapter = list(activity, R.id.purchases_sales_report).getExpandableListAdapter();
		// Two groups are already listed before this test makes any charge.
		assertEquals(2, adapter.getGroupCount());

		// This charge is paid from Comision to Movistar. After the refresh a third group appears,
		// and the new Recarga is titled first as "Recarga [Id: 1]".
		mgr.charge("3001234567", "Comision", "Movistar", 1000);
		shadowOf(activity).clickMenuItem(R.id.action_update_report_last_10);
		idle();
		ExpandableListView list = list(activity, R.id.purchases_sales_report);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Recarga [Id: 1]", title(list, 0));
		assertEquals("Transferencia [Id: 1]", title(list, 1));
		assertEquals("Consignación [Id: 1]", title(list, 2));
		// The Consignación row is expected in green, the same colour used for completed sales.
		assertEquals(activity.getColor(R.color.ok_green), colour(list, 2));
	}
}
