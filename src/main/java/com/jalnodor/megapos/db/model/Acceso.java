package com.jalnodor.megapos.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One row per successful log-in on this device, with the credentials used and the balance the
 * web service gave then.
 */
@DatabaseTable(tableName = "acceso")
public class Acceso extends DbTable
{
	/**
	 * The database assigns this on insert, so every log-in adds a row.
	 */
	@DatabaseField(generatedId = true)
	public Integer Id;

	@DatabaseField
	public String Identificacion;

	@DatabaseField
	public String Clave;

	@DatabaseField
	public String Imei;

	@DatabaseField
	public String Serial;

	@DatabaseField
	public double Saldo;

	@DatabaseField
	public double Comision;

	/**
	 * Indexed so that the latest log-ins are read first: the distinct user list then keeps each
	 * user's latest row.
	 */
	@DatabaseField(index = true)
	public Date FechaUltimoIngreso;
}
