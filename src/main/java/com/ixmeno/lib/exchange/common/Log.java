package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.SettingsExchange;

/** лог библиотеки обмена: пишется под тэгом приложения, когда лог включён */
public class Log
{
	/** настроить тэг и включение лога, если это ещё не сделано */
	public static void checkInit(Context oContext)
	{
		if (TextUtils.isEmpty(SettingsExchange.LOG_TAG))
		{
			SettingsExchange.LOG_TAG = oContext.getPackageName();
			SettingsExchange.toLog = (oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}
	
	public static void d(String sMessage)
	{
		if (SettingsExchange.toLog) android.util.Log.d(SettingsExchange.LOG_TAG, sMessage);
	}
	
	public static void i(String sMessage)
	{
		if (SettingsExchange.toLog) android.util.Log.i(SettingsExchange.LOG_TAG, sMessage);
	}
	
	public static void v(String sMessage)
	{
		if (SettingsExchange.toLog) android.util.Log.v(SettingsExchange.LOG_TAG, sMessage);
	}
}
