package com.jalnodor.megapos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base database helper. The table configuration is read from the raw resource configFileId,
 * which DBConfigUtil writes, instead of from the annotations at run time.
 */
public abstract class DBManager extends OrmLiteSqliteOpenHelper
{
	public DBManager(Context context, String databaseName, CursorFactory factory, int databaseVersion,
			int configFileId)
	{
		super(context, databaseName, factory, databaseVersion, configFileId);
	}
}
