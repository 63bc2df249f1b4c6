/*
 * Defines the local SQLite schema for five entity tables and hands out an ORMLite DAO for each.
 * onCreate builds the tables, onUpgrade drops and rebuilds them, and clearTable empties one. Each
 * getter fetches its DAO on first call and caches it in a field. close() resets those fields so
 * the DAOs are fetched again after the manager reopens.
 */
package com.jalnodor.megapos.comercios.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.jalnodor.megapos.comercios.db.model.InformeCompraVenta;
import com.jalnodor.megapos.comercios.db.model.InformeVenta;
import com.jalnodor.megapos.comercios.db.model.Servicio;
import com.jalnodor.megapos.comercios.db.model.Venta;
import com.jalnodor.megapos.db.DBManager;
import com.jalnodor.megapos.db.model.Acceso;

import java.sql.SQLException;

public class ComerciosDBManager extends DBManager {
	
	 // name of the database file
    public static final String DATABASE_NAME = "transferimosBDcom";

    // any time you make changes to your database objects, you may have to increase the database version
    public static final int DATABASE_VERSION = 8;

    /**
     * DAO caches, null until the matching getter first runs and null again after close().
     */
    private Dao<Acceso, Integer> daoAcceso = null;	
    private Dao<Servicio, Integer> daoServicios = null;
    private Dao<Venta, Integer> daoVentas = null;
    private Dao<InformeVenta, Integer> daoInformeVentas = null;
    private Dao<InformeCompraVenta, Integer> daoInformeComprasVentas = null;
    
        
	/**
	 * The ormliteFileResId resource, R.raw.ormlite_config when the login screen builds the
	 * manager, goes to DBManager along with the fixed name and version.
	 */
	public ComerciosDBManager(final Context context, final int ormliteFileResId) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, ormliteFileResId);
    }

    /**
     * Creates all five tables on a fresh database. An SQLException is thrown on, so SQLiteOpenHelper
     * rolls the creation back and the next open tries again.
     */
    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
    	try {
	    	TableUtils.createTable(connectionSource, Acceso.class);
	    	TableUtils.createTable(connectionSource, Servicio.class);
	    	TableUtils.createTable(connectionSource, Venta.class);
	    	TableUtils.createTable(connectionSource, InformeVenta.class);
	    	TableUtils.createTable(connectionSource, InformeCompraVenta.class);
    	} catch (SQLException e) {
            e.printStackTrace();
            throw new android.database.SQLException(e.toString());
        }
    }

    /**
     * Any version increase drops all five tables and recreates them empty, so locally stored rows
     * are lost. oldVersion and newVersion are not consulted.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        try {
        	// The true flag ignores drop errors, so a table that does not exist yet does not stop
        	// the later drops.
        	TableUtils.dropTable(connectionSource, Acceso.class, true);
        	TableUtils.dropTable(connectionSource, Servicio.class, true);
        	TableUtils.dropTable(connectionSource, Venta.class, true);
        	TableUtils.dropTable(connectionSource, InformeVenta.class, true);
        	TableUtils.dropTable(connectionSource, InformeCompraVenta.class, true);
            // A failure inside onCreate surfaces as the unchecked android.database.SQLException,
            // which this catch does not handle. Only drop errors are printed here.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Deletes every row of the given entity's table but keeps the table. An SQLException is
	 * printed and not passed to the caller.
	 */
	public void clearTable(Class<?> clazz) {
		try {
			TableUtils.clearTable(connectionSource, clazz);
		} catch (SQLException e) {
            e.printStackTrace();
        }
	}
    
    @Override
    public void close() {
    	super.close();
    	daoAcceso = null;
    	daoServicios = null;
    	daoVentas = null;
    	daoInformeVentas = null;
    	daoInformeComprasVentas = null;
    }
    
    /**
     * The first call after opening asks getDao, and later calls return the cached instance; there
     * is no synchronization. The four getters below follow the same pattern.
     */
    public Dao<Acceso, Integer> getDaoAcceso() throws SQLException {
        if (null == daoAcceso) {
        	daoAcceso = getDao(Acceso.class);
        }

        return daoAcceso;
    }
        
    public Dao<Servicio, Integer> getDaoServicios() throws SQLException {
        if (null == daoServicios) {
        	daoServicios = getDao(Servicio.class);
        }

        return daoServicios;
    }

    public Dao<Venta, Integer> getDaoVentas() throws SQLException {
        if (null == daoVentas) {
        	daoVentas = getDao(Venta.class);
        }

        return daoVentas;
    }
    
    public Dao<InformeVenta, Integer> getDaoInformeVentas() throws SQLException {
        if (null == daoInformeVentas) {
        	daoInformeVentas = getDao(InformeVenta.class);
        }

        return daoInformeVentas;
    }
    
    public Dao<InformeCompraVenta, Integer> getDaoInformeComprasVentas() throws SQLException {
        if (null == daoInformeComprasVentas) {
        	daoInformeComprasVentas = getDao(InformeCompraVenta.class);
        }

        return daoInformeComprasVentas;
    }
    
}
