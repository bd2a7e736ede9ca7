package com.ixmeno.lib.exchange.common;

import android.location.Location;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.common.Passport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** пакеты для сервера обмена */
public class PacketsCommon
{
	/** пакет с данными установки, без сообщений (пинг) */
	public static JSONObject preparePacket()
	{
		return preparePacket(new JSONArray());
	}
	
	/** пакет с данными установки и сообщениями oMessages */
	public static JSONObject preparePacket(JSONArray oMessages)
	{
		JSONObject oRes = new JSONObject();
		try
		{
			Passport oPassport = ExchangeCommander.oPassport;
			if (oPassport != null)
			{
				oRes.put("uid", oPassport.sUserID);
				oRes.put("ver", oPassport.sAppVersion);
			}
			oRes.put("app", SettingsExchange.IDENT_APP);
			oRes.put("platform", SettingsExchange.IDENT_PLATFORM);
			oRes.put("edition", SettingsExchange.IDENT_EDITION);
			oRes.put("vendor", SettingsExchange.VENDOR);
			oRes.put("cohort", SettingsExchange.getUserCohort());
			Location oLoc = Passport.getLocation();
			if (oLoc != null)
			{
				JSONObject oJsonLoc = new JSONObject();
				oJsonLoc.put("x", oLoc.getLongitude());
				oJsonLoc.put("y", oLoc.getLatitude());
				oJsonLoc.put("acc", oLoc.getAccuracy());
				oRes.put("loc", oJsonLoc);
			}
			oRes.put("messages", oMessages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return oRes;
	}
	
	/** пакет с токеном push-уведомлений */
	public static JSONObject getPushTokenPostPacket(String sToken)
	{
		JSONArray oMessages = new JSONArray();
		try
		{
			JSONObject oMess = new JSONObject();
			oMess.put("a", "push_token");
			oMess.put("token", sToken);
			oMessages.put(oMess);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return preparePacket(oMessages);
	}
}
