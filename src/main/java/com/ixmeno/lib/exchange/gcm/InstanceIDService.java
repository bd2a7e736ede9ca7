/*
 * Receives refreshed Firebase push tokens and reports them to the common backend from a background
 * job. The last sent token and send time are kept in the "common" preferences to limit repeat
 * sends. Each call to sendRegistrationToServer then broadcasts the token locally under the "push
 * token" action, whether or not a packet went out.
 */
package com.ixmeno.lib.exchange.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.SERVERS;

public class InstanceIDService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("Refreshed token: " + refreshedToken);
		
		sendRegistrationToServer(refreshedToken);
	}

    /**
	 * отправить токен на сервер для регистрации
	 */
	public static void sendRegistrationToServer(final String sToken)
	{
		ExchangeCommander.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("Send reg info to nezabudka server");
				//регистрация идет раз в полчаса, новый токен - сразу
				if (getPushTokenTS() < Dates.getTimeNow() - 30 * 60 * 1000
						|| !TextUtils.equals(sToken, ProtoApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).getString("pushToken", null)))
				{
					// Reached when the last send is older than 30 * 60 * 1000 = 1,800,000 units of
					// Dates.getTimeNow, or when the token differs from the stored one; a first run
					// reads -1 as the time and so always sends.
					ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, PacketsCommon.getPushTokenPostPacket(sToken));
					setPushTokenTS(sToken);
				} //if
				// Listeners get the token through the "token" extra even when the send above was
				// skipped.
				Intent oIntent = new Intent("push token");
				oIntent.putExtra("token", sToken);
				LocalBroadcastManager.getInstance(ProtoApplication.getContext()).sendBroadcast(oIntent);
			} //run
		}, 0);
	} //sendRegistrationToServer


	private static long getPushTokenTS()
	{
		// Returns -1 when nothing was stored yet, which is older than any window start.
		return ProtoApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).getLong("tsPushTokenSend", -1);
	} //getPushTokenTS
	
	private static void setPushTokenTS(String sToken)
	{
		// Recorded right after sendPacket is called, which starts the next 30-minute window for
		// this token.
		ProtoApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("tsPushTokenSend", Dates.getTimeNow()).putString("pushToken", sToken).apply();
	} //setPushTokenTS
	
	

}         //class InstanceIDService
