/*
 * When run as a standalone program, writes the ORMLite table configuration file
 * ormlite_config.txt.
 */
package com.jalnodor.megapos.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DBConfigUtil extends OrmLiteConfigUtil
{
	public static void main(String[] args) throws SQLException, IOException
	{
		writeConfigFile("ormlite_config.txt");
	}
}
