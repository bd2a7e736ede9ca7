package com.ixmeno.lib.exchange;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.gcm.InstanceIDService;

/** Прототип приложения: передаёт настройки реализации в библиотеку обмена и запускает пинг и push-токен */
public abstract class ProtoApplication extends ProtoBaseApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (isMainProcess())
		{
			try
			{
				ExchangeLib.init(this, getGA_ID(), getTJ_ID(), getTJ_KEY(), getAD_PACK(), getEDIT());
			}
			catch (IdentException e)
			{
				e.printStackTrace();
			}
			//первый запуск - запомнить время установки и пинговать чаще
			if (SettingsExchange.nInstallTS == -1)
			{
				SettingsExchange.setInstallTS(Dates.getTimeNow());
				SettingsExchange.startExtendedPinger();
			}
			ExchangeLib.ping();
			if (getIfGCMEnabled())
			{
				String sToken = FirebaseInstanceId.getInstance().getToken();
				if (sToken != null)
					InstanceIDService.sendRegistrationToServer(sToken);
			}
		}
	}
}
