// Stand-in for the MegaPOS back-end web service, which can't be had here: a small HTTP server that
// keeps merchants, services, sales and operations in memory, seeded from stubs/megapos-data.json,
// and answers the JSON requests of MegaPOSClient.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub
{
	private final HttpServer server;
	private final Map<String, JSONObject> merchants = new HashMap<>();
	private final JSONArray services;
	private final List<JSONObject> sales = new ArrayList<>();
	private final List<JSONObject> operations = new ArrayList<>();

	public BackendStub(int port, File data) throws IOException, JSONException
	{
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		JSONArray seedMerchants = seed.getJSONArray("merchants");
		for (int i = 0; i < seedMerchants.length(); i++)
			merchants.put(seedMerchants.getJSONObject(i).getString("Identificacion"), seedMerchants.getJSONObject(i));
		services = seed.getJSONArray("services");
		JSONArray seedOperations = seed.getJSONArray("operations");
		for (int i = 0; i < seedOperations.length(); i++)
			operations.add(seedOperations.getJSONObject(i));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/megapos/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/megapos-data.json"));
		System.out.println("MegaPOS back-end stand-in on http://localhost:" + stub.getPort() + "/megapos/");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		byte[] reply;
		try
		{
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			JSONObject request = new JSONObject(body.toString("UTF-8"));
			reply = answer(path.substring(path.lastIndexOf('/') + 1), request).toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			code = 500;
			reply = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private synchronized JSONObject answer(String method, JSONObject request) throws JSONException
	{
		String usr = request.optString("usr");
		JSONObject merchant = merchants.get(usr);
		if (merchant == null || !merchant.getString("Clave").equals(request.optString("pwd")))
			return error("INVALID_USER_PASSWORD");

		switch (method)
		{
			case "login":
				return ok(new JSONObject().put("Identificacion", usr)
						.put("Saldo", merchant.getDouble("Saldo")).put("Comision", merchant.getDouble("Comision")));
			case "listServices":
				return ok(services);
			case "getUserBalance":
				return ok(new JSONObject().put("saldo", merchant.getDouble("Saldo"))
						.put("comision", merchant.getDouble("Comision")));
			case "ConfirmChargeData":
				return confirm(merchant, request);
			case "chargeFromMobile":
				return charge(merchant, request);
			case "getSalesReport":
				return ok(salesReport(usr, Long.parseLong(request.getString("fromId"))));
			case "getPurchasesSalesReport":
				return ok(purchasesSalesReport(usr, Long.parseLong(request.getString("idV")),
						Long.parseLong(request.getString("idC")), Long.parseLong(request.getString("idT"))));
			case "getLastChargedService":
				for (int i = sales.size() - 1; i >= 0; i--)
				{
					JSONObject sale = sales.get(i);
					if (sale.getString("Comercio").equals(usr) && sale.getString("celular").equals(request.getString("phone")))
						return ok(new JSONObject().put("Servicio.Id", String.valueOf(sale.getLong("idservicio"))));
				}
				return error("No hay recargas al número " + request.getString("phone"));
			default:
				return error("Método desconocido: " + method);
		}
	}

	private JSONObject ok(Object result) throws JSONException
	{
		return new JSONObject().put("status", "ok").put("result", result);
	}

	private JSONObject error(String message) throws JSONException
	{
		return new JSONObject().put("status", "error").put("result", new JSONObject().put("mensaje", message));
	}

	private JSONObject service(long id) throws JSONException
	{
		for (int i = 0; i < services.length(); i++)
			if (services.getJSONObject(i).getLong("Id") == id)
				return services.getJSONObject(i);
		return null;
	}

	/**
	 * Why the charge in the request can't go through, or null when it can.
	 */
	private String refusal(JSONObject merchant, JSONObject request) throws JSONException
	{
		JSONObject service = service(request.getLong("serviceId"));
		String fund = request.getString("fundsOrigin");
		if (service == null || !service.getBoolean("Activo"))
			return "El servicio no está disponible";
		if (!fund.equals("Saldo") && !fund.equals("Comision"))
			return "Origen de fondos inválido: " + fund;
		if (request.getInt("value") <= 0)
			return "Valor inválido";
		if (merchant.getDouble(fund) < request.getInt("value"))
			return "Fondos insuficientes en " + fund;
		return null;
	}

	private JSONObject displayRow(String type, String key, Object value) throws JSONException
	{
		return new JSONObject().put("type", type).put("attributes", new JSONObject().putOpt("key", key).put("value", value));
	}

	private JSONObject confirm(JSONObject merchant, JSONObject request) throws JSONException
	{
		String refusal = refusal(merchant, request);
		JSONArray display = new JSONArray();
		if (refusal == null)
		{
			JSONObject service = service(request.getLong("serviceId"));
			display.put(displayRow("0", "Operador", service.getString("Nombre")))
					.put(displayRow("0", "Número", request.getString("phone")))
					.put(displayRow("0", "Valor", String.valueOf(request.getInt("value"))))
					.put(displayRow("1", null, "Saldo tras la recarga en " + request.getString("fundsOrigin") + ": "
							+ (long) (merchant.getDouble(request.getString("fundsOrigin")) - request.getInt("value"))));
		}
		else
			display.put(displayRow("1", null, refusal));
		JSONArray status = new JSONArray().put(new JSONObject().put("value", String.valueOf(refusal == null)));
		return ok(new JSONObject().put("resultItems", status).put("displayItems", display));
	}

	private JSONObject charge(JSONObject merchant, JSONObject request) throws JSONException
	{
		String refusal = refusal(merchant, request);
		if (refusal != null)
			return error(refusal);

		String fund = request.getString("fundsOrigin");
		int value = request.getInt("value");
		merchant.put(fund, merchant.getDouble(fund) - value);

		long id = 1;
		for (JSONObject op : operations)
			if (op.getString("TipoOperacion").equals("Recarga"))
				id = Math.max(id, op.getLong("IdOperacion") + 1);
		Date now = new Date();
		sales.add(new JSONObject().put("idVenta", id).put("Comercio", merchant.getString("Identificacion"))
				.put("celular", request.getString("phone")).put("estado", "Completado")
				.put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
				.put("identPro", "").put("respProveedor", "")
				.put("idservicio", request.getLong("serviceId")).put("valor", value));
		operations.add(new JSONObject().put("IdOperacion", id).put("TipoOperacion", "Recarga")
				.put("Fecha", now.getTime()).put("Origen", merchant.getString("Identificacion"))
				.put("Destino", request.getString("phone")).put("Comercio", merchant.getString("Identificacion"))
				.put("Operador", service(request.getLong("serviceId")).getString("Nombre"))
				.put("Valor", value).put("Celular", request.getString("phone")).put("ComisionGenerada", 0)
				.put("OrigenFondo", fund).put("Saldo", merchant.getDouble("Saldo")));

		return ok(new JSONObject().put("Saldo", merchant.getDouble("Saldo")).put("Comision", merchant.getDouble("Comision")));
	}

	/**
	 * The merchant's sales with an id above fromId, or the last -fromId when it is negative.
	 */
	private JSONArray salesReport(String usr, long fromId) throws JSONException
	{
		List<JSONObject> own = new ArrayList<>();
		for (JSONObject sale : sales)
			if (sale.getString("Comercio").equals(usr) && (fromId < 0 || sale.getLong("idVenta") > fromId))
				own.add(sale);
		return new JSONArray(fromId < 0 ? own.subList(Math.max(0, own.size() + (int) fromId), own.size()) : own);
	}

	/**
	 * The merchant's operations above the last id of their type, or the last -idV when it is negative.
	 */
	private JSONArray purchasesSalesReport(String usr, long idV, long idC, long idT) throws JSONException
	{
		List<JSONObject> own = new ArrayList<>();
		for (JSONObject op : operations)
		{
			String type = op.getString("TipoOperacion");
			long after = type.equals("Recarga") ? idV : type.equals("Consignación") ? idC : idT;
			if (op.getString("Comercio").equals(usr) && (idV < 0 || op.getLong("IdOperacion") > after))
				own.add(new JSONObject(op.toString()).put("Fecha", "/Date(" + op.getLong("Fecha") + ")/"));
		}
		return new JSONArray(idV < 0 ? own.subList(Math.max(0, own.size() + (int) idV), own.size()) : own);
	}
}
