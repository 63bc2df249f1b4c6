package com.jalnodor.megapos.db;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DBConfigUtilTest
{
	/** The file's table blocks, sorted, without the comment that dates it. */
	private static String[] tables(String config)
	{
		String[] blocks = config.replaceAll("# generated on .*\n", "").split("# --table-start--\n");
		Arrays.sort(blocks);
		return blocks;
	}

	@Test
	public void shippedConfigIsWhatTheScanWrites() throws Exception
	{
		// DBConfigUtil's scan, run from src/main as the README says, written to memory.
		ByteArrayOutputStream scanned = new ByteArrayOutputStream();
		OrmLiteConfigUtil.writeConfigFile(scanned, new File("src/main"));
		String shipped = new String(Files.readAllBytes(new File("src/main/res/raw/ormlite_config.txt").toPath()),
				StandardCharsets.UTF_8);
		String[] tables = tables(scanned.toString("UTF-8"));
		assertEquals(6, tables.length);
		assertEquals(Arrays.asList(tables), Arrays.asList(tables(shipped)));
	}
}
