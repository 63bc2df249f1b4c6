package com.jalnodor.megapos.biz;

import java.util.List;

/**
 * Defines methods to simplify 
 * business actions on POS
 * MVC
 */
public interface IBizManager 
{
	public void destroy();

    public List<String> getLoggedUsers() throws IllegalAccessException, NoSuchFieldException, InstantiationException;
    public boolean login(String usr, String pwd, String imei, String sim) throws Exception;
}
