package com.jalnodor.megapos.biz;

import com.jalnodor.megapos.src.ws.client.MegaPOSClient;

import java.util.List;

import org.json.JSONObject;

/**
 * Coordinates business logic
 * actions on the POS MVC.
 */
public class BizManager implements IBizManager
{
    @Override
    public void destroy()
    {
    }

    /**
     * Connects to a WS and validates 
     * user credentials.
     * 
     * @param usr
     * @param pwd
     * @return a map including user data if successful, otherwise
     * null for an invalid user or password
     *
     * @throws Exception : when ws cant connect
     *
     */
    protected JSONObject wsLogin(String usr, String pwd) throws Exception
    {
    	MegaPOSClient cl = new MegaPOSClient();
    	Object resultado = cl.login(usr, pwd);
    	return resultado.toString().contains("INVALID_USER_PASSWORD") == true ? 
			null : new JSONObject(resultado.toString()).getJSONObject("result");
	}

	@Override
	public List<String> getLoggedUsers() throws IllegalAccessException, NoSuchFieldException, InstantiationException {
		return null;
	}

	@Override
	public boolean login(String usr, String pwd, String imei, String sim) throws Exception
	{
		JSONObject result = wsLogin(usr, pwd);
		return result == null ? false : usr.equals(result.getString("Identificacion"));
	}
}
