/*
 * Each public method fills a JSON body with usr and pwd plus its own fields and hands it to call.
 * call posts the body, reads the whole reply as UTF-8 text and returns that String. The address
 * and time-out are read from system properties on every call, so a change made between calls, as
 * the tests make, takes effect at once. Any I/O failure, an HTTP error status included, comes out
 * as a plain Exception.
 */
package com.jalnodor.megapos.src.ws.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the MegaPOS web service. Each method posts one JSON request to the service's base
 * address followed by the method name, and returns the reply, whose toString() is the JSON text
 * {"status": ..., "result": ...}.
 *
 * The base address is the system property megapos.ws.url, and the connect and read time-out,
 * in milliseconds, is megapos.ws.timeout.
 */
public class MegaPOSClient
{
	/**
	 * The base address is joined to the method name with no separator, so it must end in a slash,
	 * as the default does.
	 */
	public static final String URL_PROPERTY = "megapos.ws.url";
	public static final String TIMEOUT_PROPERTY = "megapos.ws.timeout";

	public Object login(String usr, String pwd) throws Exception
	{
		return call("login", credentials(usr, pwd));
	}

	public Object listServices(String usr, String pwd) throws Exception
	{
		return call("listServices", credentials(usr, pwd));
	}

	public Object getUserBalance(String usr, String pwd) throws Exception
	{
		return call("getUserBalance", credentials(usr, pwd));
	}

	public Object ConfirmChargeData(String usr, String pwd, String phone, String fundsOrigin,
			long serviceId, int value, String imei, String serial) throws Exception
	{
		// ConfirmChargeData and chargeFromMobile send the same body and differ only in the method
		// name.
		return call("ConfirmChargeData", charge(usr, pwd, phone, fundsOrigin, serviceId, value, imei, serial));
	}

	public Object chargeFromMobile(String usr, String pwd, String phone, String fundsOrigin,
			long serviceId, int value, String imei, String serial) throws Exception
	{
		return call("chargeFromMobile", charge(usr, pwd, phone, fundsOrigin, serviceId, value, imei, serial));
	}

	public Object getSalesReport(String usr, String pwd, String fromId) throws Exception
	{
		return call("getSalesReport", credentials(usr, pwd).put("fromId", fromId));
	}

	public Object getLastChargedService(String usr, String pwd, String phone) throws Exception
	{
		return call("getLastChargedService", credentials(usr, pwd).put("phone", phone));
	}

	public Object getPurchasesSalesReport(String usr, String pwd, String idV, String idC, String idT)
			throws Exception
	{
		return call("getPurchasesSalesReport", credentials(usr, pwd).put("idV", idV).put("idC", idC).put("idT", idT));
	}

	private JSONObject credentials(String usr, String pwd) throws JSONException
	{
		// Returns the object so that callers can chain further put calls onto it.
		return new JSONObject().put("usr", usr).put("pwd", pwd);
	}

	private JSONObject charge(String usr, String pwd, String phone, String fundsOrigin,
			long serviceId, int value, String imei, String serial) throws JSONException
	{
		// org.json drops a key whose value is null. A null imei or serial, as LoginActivity may
		// pass, is therefore left out of the body rather than sent as null.
		return credentials(usr, pwd).put("phone", phone).put("fundsOrigin", fundsOrigin)
				.put("serviceId", serviceId).put("value", value).put("imei", imei).put("serial", serial);
	}

	private Object call(String method, JSONObject request) throws Exception
	{
		HttpURLConnection con = null;
		try
		{
			// Falls back to 30000 ms when the property is unset or not a number. The same value
			// bounds both the connect and each read.
			int timeout = Integer.getInteger(TIMEOUT_PROPERTY, 30000);
			con = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, "http://localhost:8080/megapos/") + method).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			// HttpURLConnection throws IOException here for an error status, so only successful
			// replies are read.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		}
		catch (IOException e)
		{
			// The screens tell a time-out by the exception's class name in the message.
			throw new Exception(e.toString(), e);
		}
		finally
		{
			// Runs on success and on failure alike, so the connection is always released.
			if (con != null)
				con.disconnect();
		}
	}
}
