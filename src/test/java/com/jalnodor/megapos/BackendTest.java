package com.jalnodor.megapos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;
import com.jalnodor.megapos.comercios.db.ComerciosDBManager;
import com.jalnodor.megapos.comercios.db.model.Venta;
import com.jalnodor.megapos.src.ws.client.MegaPOSClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendStub;

/**
 * Starts the back-end stand-in on a free port for each test, points the client at it, and runs
 * the screens' AsyncTasks on the calling thread.
 */
public abstract class BackendTest
{
	protected BackendStub stub;

	@Before
	public void startBackend() throws Exception
	{
		stub = new BackendStub(0, new File("stubs/megapos-data.json"));
		System.setProperty(MegaPOSClient.URL_PROPERTY, "http://localhost:" + stub.getPort() + "/megapos/");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopBackend()
	{
		stub.stop();
		System.clearProperty(MegaPOSClient.URL_PROPERTY);
		System.clearProperty(MegaPOSClient.TIMEOUT_PROPERTY);
	}

	protected ComerciosBizManager loggedIn(String usr, String pwd) throws Exception
	{
		ComerciosBizManager mgr = new ComerciosBizManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config);
		assertTrue(mgr.login(usr, pwd, "356938035643809", "8957101234567890123"));
		return mgr;
	}

	/** The sales that charge() stored on this device. */
	protected static List<Venta> storedSales() throws Exception
	{
		return new ComerciosDBManager(RuntimeEnvironment.getApplication(), R.raw.ormlite_config).getDaoVentas().queryForAll();
	}

	/** Points the client at a server that takes the connection and never answers. */
	protected ServerSocket pointAtSilentServer() throws IOException
	{
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty(MegaPOSClient.URL_PROPERTY, "http://localhost:" + silent.getLocalPort() + "/megapos/");
		System.setProperty(MegaPOSClient.TIMEOUT_PROPERTY, "300");
		return silent;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
