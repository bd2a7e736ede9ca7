package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.ProtoBaseApplication;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** хранить настройки конфигурации в виде пар ключ-значение
 */
public class ConfigStore extends SimpleDataBase
{
	/**
	 * JSON view of the stored pairs, built on the first getData call and returned as is until a
	 * parameter is set.
	 */
	private static JSONObject oJson = null;
	/**
	 * Created on first use by whichever static method runs first.
	 */
	private static ConfigStore oSelf = null;
	
	public ConfigStore()
	{
		super(ProtoBaseApplication.getContext(), "exchange_store");
	} //ConfigStore
	
	
	public static void setParameter(String sKey, String sValue)
	{
		if (oSelf == null)
			oSelf = new ConfigStore();
		oSelf.setString(sKey, sValue);
		oJson = null;
	} //setParameter
	
	public static boolean hasData() 
	{
		if (oSelf == null)
			oSelf = new ConfigStore();
		// True when the store holds at least one key.
		return (oSelf.oData.getAll().size() > 0);
	} //hasData
	
	public static JSONObject getData()
	{
		if (oJson == null)
		{
			if (oSelf == null)
				oSelf = new ConfigStore();
			oJson = new JSONObject();
			Map<String, ?> aAll = oSelf.oData.getAll();
			for(String s : aAll.keySet()) 
			{
				try
				{
					// A key that fails is logged and skipped, and the remaining keys are still
					// copied.
					oJson.put(s, aAll.get(s));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				} //catch
			} //for
		} //if
		return oJson;
	} //getData
	
	/**
	 * Every value is saved through optString, so numbers and booleans are stored as their text
	 * form.
	 */
	public static void setConfig(JSONObject oJson)
	{
		if (oSelf == null)
			oSelf = new ConfigStore();
		Iterator<String> iterator = oJson.keys();
		while (iterator.hasNext())
		{
			String sKey = iterator.next();
	        setParameter(sKey, oJson.optString(sKey));
		} //while
	} //setConfig
	
} //class ConfigStore
