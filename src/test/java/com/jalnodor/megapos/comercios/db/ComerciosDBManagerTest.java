/*
 * Checks the helper's tables on a fresh open, after a version rise and after a failed first
 * creation. It also checks that clearing one table leaves the others. Every test reaches the
 * database through open(), so the outcome depends on what file already exists under DATABASE_NAME.
 */
package com.jalnodor.megapos.comercios.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.db.model.Servicio;
import com.jalnodor.megapos.comercios.db.model.Venta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComerciosDBManagerTest
{
	private ComerciosDBManager open()
	{
		return new ComerciosDBManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config);
	}

	private static List<String> tables(SQLiteDatabase db)
	{
		List<String> names = new ArrayList<>();
		// Leaves out android_metadata and sqlite_sequence, which Android and SQLite add
		// themselves, so only the app's tables are compared.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT IN (?, ?) ORDER BY name",
				new String[] {"table", "android_metadata", "sqlite_sequence"});
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		return names;
	}

	/**
	 * Kept in name order to match the ORDER BY in tables.
	 */
	private static final List<String> FIVE_TABLES = Arrays.asList(
			"acceso", "informe_compras_ventas", "informe_ventas", "servicios", "ventas");

	private static void storeService(ComerciosDBManager db) throws Exception
	{
		Servicio s = new Servicio();
		s.IdServ = 7;
		db.getDaoServicios().create(s);
	}

	@Test
	public void freshDatabaseGetsTheFiveTables()
	{
		assertEquals(FIVE_TABLES, tables(open().getReadableDatabase()));
	}

	@Test
	public void raisedVersionDropsAndRecreatesTheTables() throws Exception
	{
		ComerciosDBManager db = open();
		storeService(db);
		// A lower stored version makes the next open run the upgrade. The count of 0 afterwards
		// shows that the upgrade dropped the stored rows.
		db.getWritableDatabase().setVersion(ComerciosDBManager.DATABASE_VERSION - 1);
		db.close();

		db = open();
		assertEquals(0, db.getDaoServicios().countOf());
		assertEquals(FIVE_TABLES, tables(db.getReadableDatabase()));
	}

	@Test
	public void failedCreationIsRolledBackAndTriedAgain() throws Exception
	{
		// A database opened this way has version 0, so the helper's next open runs creation.
		// Creation then meets this conflicting ventas table and fails.
		SQLiteDatabase stray = RuntimeEnvironment.getApplication().openOrCreateDatabase(ComerciosDBManager.DATABASE_NAME, 0, null);
		stray.execSQL("CREATE TABLE ventas (id INTEGER)");
		try
		{
			open().getDaoServicios().countOf();
			fail();
		}
		catch (SQLException expected)
		{
		}
		stray.execSQL("DROP TABLE ventas");
		stray.close();
		// With the conflict gone, a new open creates all five tables, so the failed attempt did
		// not leave the database marked as created.
		assertEquals(FIVE_TABLES, tables(open().getReadableDatabase()));
	}

	@Test
	public void clearTableEmptiesThatTableOnly() throws Exception
	{
		ComerciosDBManager db = open();
		storeService(db);
		db.getDaoVentas().create(new Venta());
		db.clearTable(Servicio.class);
		assertEquals(0, db.getDaoServicios().countOf());
		assertEquals(1, db.getDaoVentas().countOf());
	}
}
