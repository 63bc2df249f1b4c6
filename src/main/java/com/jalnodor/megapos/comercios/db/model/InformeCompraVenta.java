/*
 * Maps one row of informe_compras_ventas, keyed by the caller-supplied string typeIdOp, with
 * indexes on IdUsuario and idOperacion for lookups by user or operation. valor, saldo and
 * comisiongenerada are stored as float, and fecha as a string.
 */
package com.jalnodor.megapos.comercios.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "informe_compras_ventas")
public class InformeCompraVenta{
	@DatabaseField(id = true)
    public String typeIdOp;
	
	@DatabaseField(index = true)
	public String IdUsuario;

	@DatabaseField(index = true)
	public long idOperacion;
	
	@DatabaseField
    public String tipoOperacion;
	
	@DatabaseField
    public String fecha;

	@DatabaseField
    public String origen;

	@DatabaseField
	public String operador;
	
	@DatabaseField
    public String destino;
	
	@DatabaseField
    public String origenFondo;
	
	@DatabaseField
	public String comercio;

	@DatabaseField
    public String celular;

	@DatabaseField
    public float valor;
	
	@DatabaseField
	public float saldo;

	@DatabaseField
    public float comisiongenerada;
	
}
