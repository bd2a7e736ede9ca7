package com.ixmeno.lib.exchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;

/** Центральное место входа в обмен приложений */
public class ExchangeLib
{
	private static Context oContext;
	private static SharedPreferences oPrefs;
	private static long nLastConnect = 0; //время последнего успешного соединения
	
	/**
	 * Sets up context-dependent state. The preferences and passport are created only once, but the
	 * last successful connect time is reloaded from "last" on every call.
	 */
	private static void init(Context oNewContext) throws IdentException
	{
		oContext = oNewContext;
		SettingsExchange.init(oContext.getApplicationContext());
		EventCollector.init(oContext.getApplicationContext());
		if (oPrefs == null) oPrefs = oContext.getSharedPreferences("exchange", Context.MODE_PRIVATE);
		if (ExchangeCommander.oPassport == null)
			ExchangeCommander.oPassport = new Passport().init(oContext);
		nLastConnect = oPrefs.getLong("last", 0);
	}
	
	/** инициализировать данные для обмена и вебалитики */
	public static void init(Context oContext, String sGA_ID, String sTJ_ID, String sTJ_KEY, String sAD, String sEdition) throws IdentException
	{
		//инициализация версии приложения
		if (!TextUtils.isEmpty(sEdition))
		{
			// A previously saved edition takes priority over the passed one, so the first
			// non-empty edition ever passed is kept across later calls.
			String sSavedEd = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).getString("ed", "");
			if (!TextUtils.isEmpty(sSavedEd))	//раньше сохранен код версии
				SettingsExchange.IDENT_EDITION = sSavedEd;
			else
			{
				if (!TextUtils.isEmpty(sEdition))	//код версии раньше не сохранялся - сохранить переданный
					oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).edit().putString("ed", sEdition).commit();
				SettingsExchange.IDENT_EDITION = sEdition;
			}
		}

		// Empty arguments leave earlier values in place. The Tapjoy keys are only set together.
		if (!TextUtils.isEmpty(sGA_ID)) SettingsExchange.GA_ID = sGA_ID;
		if (!TextUtils.isEmpty(sTJ_ID) && !TextUtils.isEmpty(sTJ_KEY))
		{
			SettingsExchange.TJ_ID = sTJ_ID;
			SettingsExchange.TJ_KEY = sTJ_KEY;
		}
		if (!TextUtils.isEmpty(sAD)) SettingsExchange.AD_PACK = sAD;
		// Runs after the fields above are set, so settings initialised here already see them.
		init(oContext);
	}
	
	
	/** слать пинг серверу, если давно не отсылали информацию о себе*/
	public static void ping()
	{
		//не чаще, чем раз в 4 часа
		if (Dates.getTimeNow() > nLastConnect + 14400000L)
		{
			ExchangeCommander.execute(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Makes up to 3 attempts, waiting 3 s after each failure. Only an HTTP 200
					// response sets nLastConnect and stores it under "last", which init reads
					// back.
					for (int i = 0; i<3; i++)
					{
						Responce oAnswer = ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, PacketsCommon.preparePacket());
						if (oAnswer == null || !oAnswer.isResponceCodeOk())
							try
							{
								Thread.sleep(3000L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						else
						{
							nLastConnect = Dates.getTimeNow();
							oPrefs.edit().putLong("last", nLastConnect).commit();
							break;
						}
					}
				}
			}, 0);
		}
	}
	
	public static Context getContext() {
		return oContext;
	}	
}
