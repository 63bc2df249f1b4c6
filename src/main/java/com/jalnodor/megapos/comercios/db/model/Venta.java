/*
 * Maps one row of ventas. Id is generatedId, so the database assigns it on insert and ORMLite
 * writes it back into the object. IdUsuario is indexed, and operador is a long here.
 */
package com.jalnodor.megapos.comercios.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalnodor.megapos.db.model.DbTable;

@DatabaseTable(tableName = "ventas")
public class Venta extends DbTable{
	
	@DatabaseField(generatedId = true)
	public long Id;
	
	@DatabaseField(index = true)
	public String IdUsuario;

	@DatabaseField
    public long operador;

	@DatabaseField
    public String fechaTransaccion;
	
	@DatabaseField
    public String origen;
	
	@DatabaseField
    public String celular;
	
	@DatabaseField
	public float valor;
	
	@DatabaseField
	public String estado;
}
