/*
 * Runs the business manager against the back end that BackendTest starts for each test. It covers
 * log-in and what log-in stores, service prices, the confirmation text, charges and both sales
 * reports. The assertions check both the manager's answers and the rows it stored.
 */
package com.jalnodor.megapos.comercios.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnodor.megapos.BackendTest;
import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.db.ComerciosDBManager;
import com.jalnodor.megapos.comercios.db.model.InformeVenta;
import com.jalnodor.megapos.comercios.db.model.Venta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComerciosBizManagerTest extends BackendTest
{
	/**
	 * Uses a manager that has not logged in itself, so the balance it reports is that of whichever
	 * user logged in last, as the log-in order test relies on.
	 */
	private ComerciosBizManager.UserBalanceData balanceOfLatestUser() throws Exception
	{
		return new ComerciosBizManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config).updateUserBalanceData();
	}

	@Test
	public void logInStoresTheUserAndTheServicesByOrder() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		// The services come back in this fixed order, not sorted by name.
		assertEquals(Arrays.asList("Movistar", "Claro", "Paquete Claro 3 días", "Tigo"), mgr.getServiceList());
		assertEquals(Arrays.asList("1001"), mgr.getLoggedUsers());
		assertEquals(50000, balanceOfLatestUser().balance, 0);
	}

	@Test
	public void refusedLogInStoresNothing() throws Exception
	{
		ComerciosBizManager mgr = new ComerciosBizManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config);
		// A wrong password and an unknown user both give false rather than an exception, and
		// neither leaves a log-in row.
		assertFalse(mgr.login("1001", "wrong", null, null));
		assertFalse(mgr.login("9999", "tienda1", null, null));
		assertTrue(mgr.getLoggedUsers().isEmpty());
	}

	@Test
	public void loggedUsersAndLoggedUserFollowTheLatestLogIn() throws Exception
	{
		loggedIn("1001", "tienda1");
		// The pauses keep the stored log-in times apart, so the latest-first order is settled.
		Thread.sleep(5);
		loggedIn("1002", "tienda2");
		Thread.sleep(5);
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		// Each user is listed once, latest first, even though 1001 logged in twice.
		assertEquals(Arrays.asList("1001", "1002"), mgr.getLoggedUsers());
		assertEquals(50000, balanceOfLatestUser().balance, 0);

		Thread.sleep(5);
		loggedIn("1002", "tienda2");
		// The earlier manager sees the newer log-in by 1002, so the list is read again on each
		// call.
		assertEquals(Arrays.asList("1002", "1001"), mgr.getLoggedUsers());
		assertEquals(20000, balanceOfLatestUser().balance, 0);
	}

	@Test
	public void servicePriceIsFixedOrNone() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		// A fixed-price service gives its price, an open one gives 0, and an unknown name throws
		// NoSuchService.
		assertEquals(5000, mgr.getServicePrice("Paquete Claro 3 días"), 0);
		assertEquals(0, mgr.getServicePrice("Claro"), 0);
		try
		{
			mgr.getServicePrice("Avantel");
			fail();
		}
		catch (ChargeException e)
		{
			assertEquals(ChargeExceptionType.NoSuchService, e.type);
		}
	}

	@Test
	public void confirmTextComesFromTheFormOrTheService() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		assertEquals("Servicio: Claro\nFondo: Saldo\nNúmero: 3001234567\nValor: 2000\n",
				mgr.GetChargeConfirmText("3001234567", "Saldo", "Claro", 2000));
		String text = mgr.GetChargeConfirmText("3001234567", "Comision", "Tigo", 2000);
		// For this service further lines, such as the operator, come from the web service, so only
		// this part is checked.
		assertTrue(text, text.contains("Operador: Tigo\nNúmero: 3001234567\nValor: 2000\n"));
		try
		{
			// 3000 is more than the 2,500 commission that user 1001 starts with, while 2000 was
			// not.
			mgr.GetChargeConfirmText("3001234567", "Comision", "Tigo", 3000);
			fail();
		}
		catch (ChargeException e)
		{
			assertEquals("Fondos insuficientes en Comision", e.getMessage());
		}
	}

	@Test
	public void chargeStoresTheSaleAndTheNewBalance() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		ComerciosBizManager.UserBalanceData data = mgr.charge("3001234567", "Comision", "Claro", 1000);
		// Charging 1000 from the commission leaves the balance at 50000 and the commission at
		// 2,500 − 1,000 = 1,500.
		assertEquals(50000, data.balance, 0);
		assertEquals(1500, data.commission, 0);
		assertEquals(1500, mgr.updateUserBalanceData().commission, 0);
		try
		{
			mgr.charge("3001234567", "Saldo", "Claro", 60000);
			fail();
		}
		catch (ChargeException e)
		{
			// 60000 is more than the 50000 balance. The refused sale is still stored as Rechazada,
			// and the balance stays at 50000.
			assertEquals("Recarga Rechazada", e.getMessage());
		}
		List<Venta> sales = storedSales();
		assertEquals("Exitosa", sales.get(0).estado);
		assertEquals("Rechazada", sales.get(1).estado);
		assertEquals(50000, mgr.updateUserBalanceData().balance, 0);
	}

	@Test
	public void salesReportFetchesNewerSalesOrTheLastOnes() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		mgr.charge("3001234567", "Saldo", "Claro", 1000);
		mgr.updateSalesReport(0);
		mgr.charge("3007654321", "Saldo", "Paquete Claro 3 días", 5000);
		mgr.updateSalesReport(0);
		// The newest sale comes first; each key is the phone number with the report id.
		assertEquals(Arrays.asList("3007654321 [Id: 2]", "3001234567 [Id: 1]"), new ArrayList<>(mgr.getSalesReport().keySet()));
		assertTrue(mgr.getSalesReport().get("3001234567 [Id: 1]").containsAll(Arrays.asList("Valor : 1000.0", "Estado : Completado", "Servicio : 1")));

		// With the local report emptied, passing 1 brings back only the sale with id 2.
		new ComerciosDBManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config).clearTable(InformeVenta.class);
		mgr.updateSalesReport(1);
		assertEquals(Arrays.asList("3007654321 [Id: 2]"), new ArrayList<>(mgr.getSalesReport().keySet()));
	}

	@Test
	public void purchasesSalesReportHasEveryOperationType() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		mgr.updatePurchasesSalesReport(0);
		// The report already holds two entries before any charge.
		assertEquals(2, mgr.getPurchasesSalesReport().size());
		mgr.charge("3001234567", "Saldo", "Movistar", 3000);
		mgr.updatePurchasesSalesReport(0);
		assertEquals(Arrays.asList("Recarga [Id: 1]", "Transferencia [Id: 1]", "Consignación [Id: 1]"),
				new ArrayList<>(mgr.getPurchasesSalesReport().keySet()));
		// 47000 is the 50000 balance less this 3000 charge.
		assertTrue(mgr.getPurchasesSalesReport().get("Recarga [Id: 1]").containsAll(Arrays.asList(
				"Servicio : Movistar", "Valor : 3000.0", "Origen Fondo : Saldo", "Saldo : 47000.0")));
	}

	@Test
	public void lastChargedServiceOfANumber() throws Exception
	{
		ComerciosBizManager mgr = loggedIn("1001", "tienda1");
		mgr.charge("3001234567", "Saldo", "Tigo", 1000);
		mgr.charge("3001234567", "Saldo", "Movistar", 1000);
		// Of two charges to the same number, the later one is returned.
		assertEquals("Movistar", mgr.GetLastChargedService("3001234567"));
		try
		{
			mgr.GetLastChargedService("3110000000");
			fail();
		}
		catch (Exception expected)
		{
		}
	}
}
