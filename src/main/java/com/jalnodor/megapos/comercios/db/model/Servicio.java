/*
 * Maps one row of servicios with caller-assigned key IdServ. Precio and Vigencia are stored as
 * strings, Activo and Confirmable as booleans, and Orden as an int.
 */
package com.jalnodor.megapos.comercios.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalnodor.megapos.db.model.DbTable;

@DatabaseTable(tableName = "servicios")
public class Servicio extends DbTable{
	@DatabaseField(id = true)
	public long IdServ;
	
	@DatabaseField
    public String Nombre;
	
	@DatabaseField
    public String Tipo;
	
	@DatabaseField
	public String Precio;

	@DatabaseField
    public String Vigencia;

	@DatabaseField
    public boolean Activo;
	
	@DatabaseField
    public boolean Confirmable;
	
	@DatabaseField
    public int Orden;

}
