package com.ixmeno.lib.exchange.base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import java.util.UUID;

/** паспорт установки: код пользователя, версия приложения и последнее местоположение */
public class Passport
{
	private static Location oLocation = null;
	
	public String sUserID;
	public String sAppVersion;
	
	/** заполнить паспорт данными этой установки */
	public Passport init(Context oContext)
	{
		sUserID = getUserID(oContext);
		try
		{
			sAppVersion = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return this;
	}
	
	/** код пользователя: создаётся один раз и хранится в настройках "common" */
	public static synchronized String getUserID(Context oContext)
	{
		SharedPreferences oPrefs = oContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		String sUID = oPrefs.getString("uid", "");
		if (TextUtils.isEmpty(sUID))
		{
			sUID = UUID.randomUUID().toString();
			oPrefs.edit().putString("uid", sUID).commit();
		}
		return sUID;
	}
	
	/** запомнить последнее известное местоположение */
	public static void setLocation(Location oLoc)
	{
		oLocation = oLoc;
	}
	
	public static Location getLocation()
	{
		return oLocation;
	}
}
