/*
 * Maps one row of informe_ventas. idVenta is the primary key and is set by the caller, not
 * generated. IdUsuario is indexed, valor is a float and fecha is a plain string.
 */
package com.jalnodor.megapos.comercios.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "informe_ventas")
public class InformeVenta{
	@DatabaseField(id = true)
	public long idVenta;
	
	@DatabaseField(index = true)
	public String IdUsuario;

	@DatabaseField
	public String identPro;

	@DatabaseField
    public String fecha;
	
	@DatabaseField
    public String celular;
	
	@DatabaseField
	public String servicio;
	
	@DatabaseField
    public float valor;
	
	@DatabaseField
	public String estado;
	
	@DatabaseField
	public String respProveedor;
}
