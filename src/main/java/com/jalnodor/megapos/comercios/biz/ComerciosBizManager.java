/*
 * Runs the merchant side of the POS. It validates logins against the MegaPOS web service, caches
 * the logged-in user's Acceso row, and copies services, sales and purchase/sales reports from the
 * service into local ORMLite tables. login must run first, because it stores the user record whose
 * identity and password every later web-service call reuses. charge and GetChargeConfirmText look
 * services up by name in the locally cached list and report failures through ChargeException. A
 * successful charge passes its new balance to updateUserBalanceData through the refreshBalanceData
 * flag, and destroy releases the database helper, which getDBMgr obtains again on next use.
 */
package com.jalnodor.megapos.comercios.biz;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jalnodor.megapos.biz.BizManager;
import com.jalnodor.megapos.biz.IBizManager;
import com.jalnodor.megapos.comercios.db.ComerciosDBManager;
import com.jalnodor.megapos.comercios.db.model.InformeCompraVenta;
import com.jalnodor.megapos.comercios.db.model.InformeVenta;
import com.jalnodor.megapos.comercios.db.model.Servicio;
import com.jalnodor.megapos.comercios.db.model.Venta;
import com.jalnodor.megapos.db.model.Acceso;
import com.jalnodor.megapos.src.ws.client.MegaPOSClient;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BizManager to reuse wsLogin; the overridden methods add local database storage on top of
 * the plain credential check.
 */
public class ComerciosBizManager extends BizManager implements IBizManager 
{
    /**
     * Database helper; built in the constructor, set to null by destroy and then obtained again
     * lazily through getDBMgr.
     */
    private ComerciosDBManager dbMgr;
    /**
     * Cached user row shared by the WS calls and report methods; filled by login or, when still
     * null, by loading the most recent login from the Acceso table.
     */
    private Acceso usrData;
    /**
     * Set by a successful charge so the next updateUserBalanceData returns the balance already
     * held in usrData instead of calling the WS; that call clears it again.
     */
    private boolean refreshBalanceData;
    /**
     * Kept so getDBMgr can obtain a helper again after destroy has released the first one.
     */
    private Context appCntx;


    /**
     * Lazily returns the helper: once destroy has set dbMgr to null, the next call gets a shared
     * helper from OpenHelperManager using the stored context.
     */
    private ComerciosDBManager getDBMgr()
    {
        if( dbMgr == null )
            dbMgr = OpenHelperManager.getHelper(appCntx, ComerciosDBManager.class);
        return dbMgr;
    }

    /**
     * Closes and releases the helper only when one is held, so a second call does nothing; setting
     * dbMgr to null makes getDBMgr obtain a new one later.
     */
    @Override
    public void destroy()
    {
        if( dbMgr != null )
        {
            dbMgr.close();
            OpenHelperManager.releaseHelper();
            dbMgr = null;
        }
    }

    /**
     * Builds the first helper directly with the given config resource id; helpers obtained later
     * through getDBMgr come from OpenHelperManager without that id.
     */
    public ComerciosBizManager(Context context, int configFileId)
    {
        appCntx = context;
        dbMgr = new ComerciosDBManager(context, configFileId);

        // Start false so the first updateUserBalanceData reads the balance from the WS.
        refreshBalanceData = false;
    }

    /**
     * Lists distinct user ids from Acceso, most recent login first; returns null if the query
     * throws SQLException and an empty list when nobody has logged in.
     */
    @Override
    public List<String> getLoggedUsers() throws IllegalAccessException, NoSuchFieldException, InstantiationException
    {
        List<String> users = null;
        try {
            Dao<Acceso, Integer> dao = getDBMgr().getDaoAcceso();
            QueryBuilder<Acceso, Integer> qry = dao.queryBuilder();
            // Only the Identificacion column is selected, so each raw row holds a single value.
            qry.selectColumns("Identificacion").distinct().orderBy("FechaUltimoIngreso", false);
            GenericRawResults<String> rawResults = dao.queryRaw(qry.prepareStatementString(), new RawRowMapper<String>()
            {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns)
                {
                    // The one selected column is the user id.
                    return resultColumns[0];
                }
            });
            users = rawResults.getResults();
        }
        catch (SQLException e) {
            // The error is only printed, so the method returns null.
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Obtain information from the
     * last user logged in.
     *
     * @return user information
     *
     */
    private Acceso getLoggedUser()
    {
        // Only the first call queries the database; later calls return the cached row, including
        // one set by login.
        if( usrData == null )
        {
            try
            {
                Dao<Acceso, Integer> dao = getDBMgr().getDaoAcceso();
                QueryBuilder<Acceso, Integer> qry = dao.queryBuilder();
                // Newest FechaUltimoIngreso first, limited to one row: the last user to log in.
                qry.distinct().orderBy("FechaUltimoIngreso", false).limit(1L);
                // On an empty Acceso table get(0) throws IndexOutOfBoundsException, which the
                // SQLException handler below does not catch.
                usrData = dao.query(qry.prepare()).get(0);
            }
            catch (SQLException e)
            {
                // A database error leaves usrData null, so callers that read fields from the
                // result fail.
                e.printStackTrace();
            }
        }

        return usrData;
    }

    /**
     * Connects to a WS and validates
     * user credentials. On success
     * saves tables: user and services.
     *
     * @param imei
     * @param usr
     * @param pwd
     *
     * @return true for user successfully logged in
     * @throws Exception : when ws cant connect
     *
     */
    @Override
	public boolean login(String usr, String pwd, String imei, String sim) throws Exception
	{
		// wsLogin returns null when the reply contains INVALID_USER_PASSWORD, otherwise the
		// reply's result object.
		JSONObject result = wsLogin(usr, pwd);
		
		if(result == null) return false;
		
		String identificacion = result.getString("Identificacion");
		// The WS must return the same identification that was typed; otherwise the method returns
		// false and stores nothing.
		if(usr.equals(identificacion) == true)
		{
			// Replaces the cached user before updateServiceList runs, because that method takes
			// its credentials from getLoggedUser, which returns this cached row.
			usrData = new Acceso();
			usrData.Identificacion = identificacion;
			usrData.Clave = pwd;
            usrData.Imei = imei;
            usrData.Serial = sim;
			usrData.Saldo = result.getDouble("Saldo");
			usrData.Comision = result.getDouble("Comision");
			// getLoggedUser and getLoggedUsers sort on this timestamp to find the latest user.
			usrData.FechaUltimoIngreso = new Date();

            Dao<Acceso, Integer> dao = getDBMgr().getDaoAcceso();
            // createOrUpdate updates the row matching this object's id field, or inserts a new
            // one.
            dao.createOrUpdate(usrData);

            // update other tables
            updateServiceList();
            // updateServiceList catches its own errors, so login returns true even when the
            // service list could not be refreshed.
            return true;
		}

		return false;
	}

    /**
     * Connects to a WS and update
     * the service list
     *
     * Precondition: This method
     * expects a logged in user with
     * saved credentials
     */
    private void updateServiceList()
    {
        // prepare WS connection
        MegaPOSClient cl = new MegaPOSClient();
        // Credentials come from the cached user, so login must have set usrData first.
        Acceso a = getLoggedUser();

        try
        {
            Object result = cl.listServices(a.Identificacion, a.Clave);
            // A null reply leaves the existing service rows untouched.
            if (result != null)
            {
                // The table is cleared before any row is parsed, so a failure while parsing leaves
                // only the rows created so far.
                Dao<Servicio, Integer> dao = getDBMgr().getDaoServicios();
                // when updating, make sure is a clean update
                getDBMgr().clearTable(Servicio.class);

                // Expected reply: an object whose result member is an array of service objects.
                JSONArray jArray = new JSONObject(result.toString()).getJSONArray("result");
                for(int i=0; i<jArray.length(); i++)
                {
                    JSONObject row = jArray.getJSONObject(i);
                    Servicio s = new Servicio();
                    s.IdServ = row.getLong("Id");
                    s.Activo = row.getBoolean("Activo");
                    s.Confirmable = row.getBoolean("Confirmable");
                    s.Nombre = row.getString("Nombre");
                    // Price is kept as text; getServicePrice converts it to a number.
                    s.Precio = row.getString("Precio");
                    s.Tipo = row.getString("TipoServicio");
                    s.Vigencia = row.getString("Vigencia");
                    // OrdenPresentacion sets the display order that getServiceList sorts on.
                    s.Orden = row.getInt("OrdenPresentacion");

                    dao.create(s);
                }
            }
        }
        catch (Exception e)
        {
            // Any WS, JSON or database error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Obtains the list of services Fetched from WS
     *
     * @return service list
     */
    public List<String> getServiceList()
    {
        // Returns distinct service names sorted by Orden ascending; these are the names getService
        // and GetChargeConfirmText accept. Returns null after a SQLException.
        List<String> services = null;
        try
        {
            Dao<Servicio, Integer> dao = getDBMgr().getDaoServicios();
            QueryBuilder<Servicio, Integer> qry = dao.queryBuilder();
            qry.selectColumns("Nombre").distinct().orderBy("Orden", true);
            GenericRawResults<String> rawResults = dao.queryRaw(qry.prepareStatementString(), new RawRowMapper<String>()
            {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns)
                {
                    return resultColumns[0];
                }
            });
            services = rawResults.getResults();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return services;
    }

    /**
     * Stores in UserBalanceData: user balance and commission
     * Fetched from WS - after checking for possible changes
     *
     * Precondition: This method expects a logged in user
     *
     * @return UserBalanceData
     * @throws Exception: when something goes wrong
     */
    public UserBalanceData updateUserBalanceData() throws Exception
    {
        // getLoggedUser returns the same usrData object that charge updates, so the refresh branch
        // reads the balance left by the last successful charge.
        MegaPOSClient cl = new MegaPOSClient();
        Acceso a = getLoggedUser();
        UserBalanceData data = null;
        if(refreshBalanceData)
        {
            // when charges were successful, refresh data was marked.
            // we already have current balance in memory just get that.
            data = new UserBalanceData();
            data.balance = a.Saldo;
            data.commission = a.Comision;
        }
        else
        {
            // The balance reply uses lowercase keys saldo and comision, unlike the login and
            // charge replies.
            Object response = cl.getUserBalance(a.Identificacion, a.Clave);
            JSONObject result = new JSONObject(response.toString()).getJSONObject("result");
            if( result != null )
            {
                data = new UserBalanceData();
                data.balance = result.getDouble("saldo");
                data.commission = result.getDouble("comision");
            }
        }

        // reset refresh flag and data
        refreshBalanceData = false;
        // The flag is cleared on both paths, so only the first call after a charge skips the WS.
        return data;
    }

    /**
     * Find service by searching for service name
     *
     * @param serviceName
     * @return service
     * @throws Exception:throws ChargeException when the service is not found
     */
    private Servicio getService(String serviceName) throws Exception
    {
        // Searches the local Servicio table that updateServiceList fills.
        Dao<Servicio, Integer> dao = dbMgr.getDaoServicios();
        QueryBuilder<Servicio, Integer> qry = dao.queryBuilder();
        // When several rows share the name, the one with the highest IdServ is returned.
        qry.orderBy("IdServ", false).limit(1L).where().eq("Nombre", serviceName);

        List<Servicio> ls = dao.query(qry.prepare());
        // An unknown name is reported as ChargeException with type NoSuchService.
        if( ls.isEmpty() )
            throw new ChargeException("No existe el servicio " + serviceName,
                    ChargeExceptionType.NoSuchService);
        return ls.get(0);
    }

    /**
     * Queries service price
     *
     * @param serviceName
     * @return 0.0 for no price was obtained
     * @throws Exception: if something goes wrong
     */
    public double getServicePrice(String serviceName) throws Exception
    {
        Servicio s = getService(serviceName);
        // Example: "12.5" gives 12.5; null, "" and the text "null" give 0.0; any other non-numeric
        // text makes parseDouble throw NumberFormatException.
        return s.Precio == null || s.Precio.isEmpty() || s.Precio.equals("null") ? 0.0 : Double.parseDouble(s.Precio);
    }

    /**
     * Builds the multi-line text shown before a charge. A non-confirmable service gets fixed
     * service, fund, number and value lines. A confirmable service gets the service and fund lines
     * followed by rows returned by the server. Failures arrive as ChargeException: NoSuchService
     * from the lookup, ConfirmError when the server refuses, and ConfirmException for any other
     * error.
     */
    public String GetChargeConfirmText(String phone, String fundsOrigin, String serviceName, int value) throws Exception
    {
        String retMsg = "";

        // These two lines head the text for every service type.
        retMsg += ("Servicio: " + serviceName + "\n");
        retMsg += ("Fondo: " + fundsOrigin + "\n");

        Servicio s = getService(serviceName);

        if( !s.Confirmable)
        {
            retMsg += ("Número: " + phone + "\n");
            retMsg += ("Valor: " + value + "\n");
        }
        else
        {
            try
            {
                MegaPOSClient cl = new MegaPOSClient();
                Acceso a = getLoggedUser();

                // Sends the same parameters that charge later sends, so the server checks the
                // exact charge before it is made.
                Object response = cl.ConfirmChargeData(a.Identificacion,
                        a.Clave, phone, fundsOrigin, s.IdServ, value, a.Imei, a.Serial);
                JSONObject rsp = new JSONObject(response.toString());
                JSONObject result = rsp.getJSONObject("result");

                if( result != null )
                {
                    JSONArray resultItems = result.getJSONArray("resultItems");
                    JSONArray displayItems = result.getJSONArray("displayItems");
                    JSONObject row, rowAtts;

                    // check server status reply
                    JSONObject status = resultItems.getJSONObject(0);
                    // resultItems[0].value must be the text "true"; any other value means the
                    // server refused.
                    if( !status.getString("value").equals("true") )
                    {
                        // The last display row carries the rejection message used as the exception
                        // text.
                        rowAtts = displayItems.getJSONObject(displayItems.length()-1).getJSONObject("attributes");
                        throw new ChargeException(rowAtts.getString("value"),
                                ChargeExceptionType.ConfirmError);
                    }

                    // we got a valid confirm object, obtain its parameters
                    for(int i=0; i<displayItems.length(); i++)
                    {
                        // Rows of type "0" render as "key: value" and other types as the value
                        // alone, each ending in a newline; for example a type-0 row with key Valor
                        // and value 1000 adds "Valor: 1000\n".
                        row = displayItems.getJSONObject(i);
                        rowAtts = row.getJSONObject("attributes");
                        // type = 0 means key row
                        if( row.getString("type").equals("0") )
                            retMsg += (rowAtts.getString("key") + ": " + rowAtts.getString("value"));
                        else // otherwise it is a normal row
                            retMsg += rowAtts.getString("value");
                        retMsg += ("\n");
                    }
                }
            }
            catch(ChargeException e)
            {
                // Rethrown unchanged so the ConfirmError type is not replaced by the generic
                // handler below.
                throw e;
            }
            catch(Exception e)
            {
                // JSON, network and other errors become ConfirmException carrying the original
                // message.
                throw new ChargeException(e.getMessage(),
                        ChargeExceptionType.ConfirmException);
            }
        }
        return retMsg;
    }

    /**
     * Prepares and executes charge over WS
     *
     * @param fundsOrigin
     * @param serviceName
     * @param phone
     * @param value
     *
     * @return updated balance for the user
     *
     * @throws Exception if something goes wrong
     *
     */
    public UserBalanceData charge(String phone, String fundsOrigin,
                                  String serviceName, int value) throws Exception
    {
        // by default, store the transaction with an unknown
        // state and update the table later.
        Servicio s = getService(serviceName);
        // Locale.US keeps the digits ASCII; the stored transaction date has no time part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Venta v = new Venta();
        // Reads usrData directly rather than through getLoggedUser, so it depends on login or an
        // earlier getLoggedUser call having filled the cache.
        v.IdUsuario = usrData.Identificacion;
        v.celular = phone;
        v.fechaTransaccion = sdf.format(new Date());
        v.operador = s.IdServ;
        v.origen = fundsOrigin;
        v.estado = "Desconocido";
        Dao<Venta, Integer> dao = getDBMgr().getDaoVentas();
        // Inserted before the WS call, so a sale whose call throws stays recorded as Desconocido.
        dao.create(v);

        try
        {
            // prepare WS connection
            MegaPOSClient cl = new MegaPOSClient();
            Acceso a = getLoggedUser();

            // call server charge method
            Object response = cl.chargeFromMobile(a.Identificacion, a.Clave,
                    phone, fundsOrigin, s.IdServ, value, a.Imei, a.Serial);

            // server returned a response. parse result
            JSONObject rsp = new JSONObject(response.toString());
            JSONObject result = rsp.getJSONObject("result");
            // Success depends on the top-level status text. Because result is read first, a reply
            // without a result member fails as type ChargeException even when it was a rejection.
            String status = rsp.getString("status");

            // Any status other than exactly "ok" marks the sale Rechazada and raises ChargeError.
            if( !status.equals("ok") )
            {
                v.estado = "Rechazada";
                dao.update(v);
                throw new ChargeException("Recarga Rechazada", ChargeExceptionType.ChargeError);
            }
            // server responded ok. return balance to user
            usrData.Saldo = result.getDouble("Saldo");
            // usrData is the object getLoggedUser returns, so the new balance is visible there; it
            // is not written back to the Acceso table.
            usrData.Comision = result.getDouble("Comision");

            // charge was successful, mark refresh balance data
            // for updateUserBalanceData() direct calls
            refreshBalanceData = true;

            v.estado = "Exitosa";
            dao.update(v);
            UserBalanceData ubd = new UserBalanceData();
            ubd.balance = usrData.Saldo;
            ubd.commission = usrData.Comision;
            return ubd;
        }
        catch(ChargeException e)
        {
            // Keeps the ChargeError type from being replaced by the generic handler below.
            throw e;
        }
        catch(Exception e)
        {
            // Any other failure, including database errors after the call, becomes type
            // ChargeException; the sale row keeps the last state written to it.
            throw new ChargeException(e.getMessage(),
                    ChargeExceptionType.ChargeException);
        }
    }


    /**
     * forces sales report update checking
     * the last record into the local sqlite
     * table. updates all records having idVenta
     * greater than the last one found, then
     * updates table.
     *
     * forces records updating when records > 0
     *
     * @param records to force
     * @throws Exception: when the WS call or its reply fails
     */
    public void updateSalesReport( long records ) throws Exception
    {
        // A SQLException here is only printed and leaves dao null; the storing loop below checks
        // for null before each write.
        Dao<InformeVenta, Integer> dao = null;
        try
        {
            dao = getDBMgr().getDaoInformeVentas();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Example: records = 50 gives fromId -50, sent to the WS in place of a last-seen id;
        // records of 0 or less gives 0, which triggers the local lookup.
        long fromId = records > 0 ? records *(-1) : 0L;
        if( fromId == 0L) try
        {
            assert dao != null;
            QueryBuilder<InformeVenta, Integer> qry = dao.queryBuilder();
            // Finds the highest idVenta stored locally, so only newer sales are requested; an
            // empty table keeps 0.
            qry.distinct().orderBy("idVenta", false).limit(1L);

            List<InformeVenta> salesRows = dao.query(qry.prepare());
            if( !salesRows.isEmpty() )
            {
                InformeVenta iv = salesRows.get(0);
                fromId = iv.idVenta;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // prepare WS connection
        MegaPOSClient cl = new MegaPOSClient();
        Acceso a = getLoggedUser();

        try
        {
            // The starting id is sent as decimal text.
            Object result = cl.getSalesReport(a.Identificacion, a.Clave, Long.toString(fromId));
            if (result != null)
            {
                JSONObject job = new JSONObject(result.toString());
                JSONArray jArray = job.getJSONArray("result");
                for(int i=0; i<jArray.length(); i++)
                {
                    JSONObject row = jArray.getJSONObject(i);
                    InformeVenta ivr = new InformeVenta();

                    ivr.idVenta = row.getLong("idVenta");
                    // Rows are tagged with the cached user so getSalesReport can filter them by
                    // user.
                    ivr.IdUsuario = usrData.Identificacion;
                    ivr.celular = row.getString("celular");
                    ivr.estado = row.getString("estado");
                    ivr.fecha = row.getString("fecha");
                    ivr.identPro = row.getString("identPro");
                    ivr.respProveedor = row.getString("respProveedor");
                    ivr.servicio = row.getString("idservicio");
                    ivr.valor = row.getLong("valor");

                    // Fetched rows are dropped without error when the DAO could not be obtained.
                    if( dao != null )
                        dao.createOrUpdate(ivr);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike the local lookup above, a WS or parsing failure is rethrown to the caller
            // after printing.
            throw e;
        }
    }

    /**
     * Helper method to obtain the last
     * charged service from a given phone
     *
     * @param phone
     * @return last charged service
     */
    public String GetLastChargedService(String phone) throws Exception
    {
        // Asks the WS for the last service charged to this phone, then maps the returned id to the
        // local service name.
        MegaPOSClient cl = new MegaPOSClient();
        Acceso a = getLoggedUser();
        Object response = cl.getLastChargedService(a.Identificacion, a.Clave, phone);
        JSONObject result = new JSONObject(response.toString()).getJSONObject("result");
        String s = null;
        if( result != null )
        {
            // The id arrives as text under the key "Servicio.Id"; for example "7" becomes 7 and is
            // matched against IdServ.
            int sid = Integer.parseInt(result.getString("Servicio.Id"));
            Dao<Servicio, Integer> dao = dbMgr.getDaoServicios();
            QueryBuilder<Servicio, Integer> qry = dao.queryBuilder();
            qry.limit(1L).where().eq("IdServ", sid);

            List<Servicio> ls = dao.query(qry.prepare());
            // An id missing from the local service list raises NoSuchService.
            if( ls.isEmpty() )
                throw new ChargeException("No existe el servicio con Id" + sid,
                        ChargeExceptionType.NoSuchService);
            s = ls.get(0).Nombre;
        }

        return s;
    }


    /**
     * Sales Report method:
     *
     * @return a map/list
     */
    public LinkedHashMap<String, ArrayList<String>> getSalesReport()
    {
        // One entry per sale of the current user, newest idVenta first; the LinkedHashMap keeps
        // that order for the caller.
        LinkedHashMap<String, ArrayList<String>> sales = new LinkedHashMap<>();
        try
        {
            Acceso a = getLoggedUser();
            Dao<InformeVenta, Integer> dao = getDBMgr().getDaoInformeVentas();
            QueryBuilder<InformeVenta, Integer> qry = dao.queryBuilder();
            // Only rows tagged with the current user's id are included.
            qry.orderBy("idVenta", false).where().eq("IdUsuario", a.Identificacion);

            List<InformeVenta> salesRows = dao.query(qry.prepare());
            for (InformeVenta row : salesRows)
            {
                ArrayList<String> rowList = new ArrayList<>();

                rowList.add("Fecha : " + row.fecha);
                rowList.add("Valor : " + row.valor);
                rowList.add("Estado : " + row.estado);
                rowList.add("Servicio : " + row.servicio);

                // Each optional line is skipped when its field is null, empty, or the literal text
                // "null" as stored from the JSON.
                if( row.identPro != null && !row.identPro.isEmpty() && !row.identPro.equals("null") )
                    rowList.add("Respuesta Proveedor : " + row.identPro);

                if( row.respProveedor != null && !row.respProveedor.isEmpty() && !row.respProveedor.equals("null") )
                    rowList.add("Pin : " + row.respProveedor);

                // Key example: a sale with idVenta 42 is keyed "<celular> [Id: 42]", and its value
                // holds the labelled lines.
                sales.put(row.celular + " [Id: " + row.idVenta + "]", rowList);
            }
        }
        catch (SQLException e)
        {
            // A database error returns the entries built so far, or an empty map.
            e.printStackTrace();
        }
        return sales;
    }

    /**
     * forces purchases/sales report update checking
     * the last record of each operation type into the
     * local sqlite table. updates all records having
     * idOperacion greater than the last one found, then
     * updates table.
     *
     * forces records updating when records > 0
     *
     * @param records to force
     * @throws Exception: when the WS call or its reply fails
     */
    public void updatePurchasesSalesReport( long records ) throws Exception
    {
        // Three cursors, one per operation family, are sent so the WS can return only newer rows
        // of each family.
        Dao<InformeCompraVenta, Integer> dao = null;

        long idV = 0L, idC = 0L, idT = 0L;
        // Uses the default locale; the text it produces is the stored fecha.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            dao = getDBMgr().getDaoInformeComprasVentas();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Example: records = 20 gives idV = -20, while idC and idT stay 0.
        if( records > 0 ) // force update
        {
            idV = records *(-1);
            idC = 0L;
            idT = 0L;
        }
        else try
        {
            assert dao != null;
            QueryBuilder<InformeCompraVenta, Integer> qry = dao.queryBuilder();
            // Highest stored Recarga id.
            qry.distinct().orderBy("idOperacion", false).limit(1L).where().eq("tipoOperacion", "Recarga");
            List<InformeCompraVenta> purchasesSalesRows = dao.query(qry.prepare());

            if( !purchasesSalesRows.isEmpty() )
                idV = purchasesSalesRows.get(0).idOperacion;

            qry = dao.queryBuilder();
            // Highest stored Consignación id.
            qry.distinct().orderBy("idOperacion", false).limit(1L).where().eq("tipoOperacion", "Consignación");
            purchasesSalesRows = dao.query(qry.prepare());

            if( !purchasesSalesRows.isEmpty() )
                idC = purchasesSalesRows.get(0).idOperacion;

            qry = dao.queryBuilder();
            // Transferencia and Devolucion share one cursor.
            qry.distinct().orderBy("idOperacion", false).limit(1L).where().eq("tipoOperacion", "Transferencia")
            .or().eq("tipoOperacion", "Devolucion");
            purchasesSalesRows = dao.query(qry.prepare());

            if( !purchasesSalesRows.isEmpty() )
                idT = purchasesSalesRows.get(0).idOperacion;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // prepare WS connection
        MegaPOSClient cl = new MegaPOSClient();
        Acceso a = getLoggedUser();

        try
        {
            Object result = cl.getPurchasesSalesReport(a.Identificacion, a.Clave,
                    Long.toString(idV), Long.toString(idC), Long.toString(idT));
            if (result != null)
            {
                JSONObject job = new JSONObject(result.toString());
                JSONArray jArray = job.getJSONArray("result");
                for(int i=0; i<jArray.length(); i++)
                {
                    JSONObject row = jArray.getJSONObject(i);
                    InformeCompraVenta icvr = new InformeCompraVenta();

                    // This reply uses capitalised keys, unlike the sales report.
                    icvr.idOperacion = row.getLong("IdOperacion");
                    icvr.tipoOperacion = row.getString("TipoOperacion");
                    // Example: Recarga 15 gives "R_15", Consignación 15 gives "C_15", and any
                    // other type, such as Devolucion 15, gives "T_15", so ids from different
                    // families stay distinct.
                    icvr.typeIdOp = (icvr.tipoOperacion.equals("Recarga") ? "R" :
                            icvr.tipoOperacion.equals("Consignación") ? "C" :
                                    "T") + "_" + Long.toString(icvr.idOperacion);
                    icvr.IdUsuario = usrData.Identificacion;

                    // server dates come as "/Date(millis)/"
                    String strDate = row.getString("Fecha").replace("/Date(", "").replace(")/", "");
                    // For example "/Date(1234)/" is stripped to "1234" and read as milliseconds
                    // since the epoch; any leftover non-digit text makes parseLong throw.
                    Date opDate = new Date(Long.parseLong(strDate));

                    // Stored as "yyyy-MM-dd HH:mm:ss" text, which sorts in time order when
                    // compared as a string.
                    icvr.fecha = dateFormat.format(opDate);
                    icvr.origen = row.getString("Origen");
                    icvr.destino = row.getString("Destino");
                    icvr.comercio = row.getString("Comercio");
                    icvr.operador = row.getString("Operador");
                    icvr.valor = row.getLong("Valor");
                    icvr.celular = row.getString("Celular");
                    // Commission and balance are narrowed to float for storage.
                    icvr.comisiongenerada = (float) row.getDouble("ComisionGenerada");
                    icvr.origenFondo = row.getString("OrigenFondo");
                    icvr.saldo = (float) row.getDouble("Saldo");

                    // Fetched rows are dropped without error when the DAO could not be obtained.
                    if( dao != null )
                        dao.createOrUpdate(icvr);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // WS and parsing failures are printed and then passed on to the caller.
            throw e;
        }
    }

    /**
     * Builds display entries for the current user's operations, ordered by the Fecha column
     * descending. Each value holds labelled lines, and the state line is always Completado.
     */
    public LinkedHashMap<String, ArrayList<String>> getPurchasesSalesReport()
    {
        LinkedHashMap<String, ArrayList<String>> operations = new LinkedHashMap<>();
        try
        {
            Acceso a = getLoggedUser();
            Dao<InformeCompraVenta, Integer> dao = getDBMgr().getDaoInformeComprasVentas();
            QueryBuilder<InformeCompraVenta, Integer> qry = dao.queryBuilder();
            qry.orderBy("Fecha", false).where().eq("IdUsuario", a.Identificacion);

            List<InformeCompraVenta> operationsRows = dao.query(qry.prepare());
            for (InformeCompraVenta row : operationsRows)
            {
                ArrayList<String> rowList = new ArrayList<>();

                rowList.add("Fecha : " + row.fecha);
                rowList.add("Origen : " + row.origen);
                rowList.add("Estado : Completado");
                rowList.add("Destino : " + row.destino);
                rowList.add("Comercio : " + row.comercio);
                rowList.add("Servicio : " + row.operador);
                rowList.add("Valor : " + row.valor);
                rowList.add("Celular : " + row.celular);
                rowList.add("Comisión Generada : " + row.comisiongenerada);
                rowList.add("Origen Fondo : " + row.origenFondo);
                rowList.add("Tipo Operación : " + row.tipoOperacion);
                rowList.add("Saldo : " + row.saldo);

                // Keys combine type and id, so a Recarga and a Consignación with the same id stay
                // separate entries.
                operations.put(row.tipoOperacion + " [Id: " + row.idOperacion + "]", rowList);
            }
        }
        catch (SQLException e)
        {
            // A database error returns the entries built so far, or an empty map.
            e.printStackTrace();
        }

        return operations;
    }

    /**
     * public container class used to store user balance
     * used on updateUserBalanceData and charge return
     */
    public class UserBalanceData
    {
        /**
         * Balance taken from the last charge result or from the balance WS.
         */
        public double balance;
        /**
         * Commission taken from the same source as balance.
         */
        public double commission;
    }
}
