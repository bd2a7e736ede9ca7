/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no served version still has. It is a
 * plain Service: started with com.google.firebase.INSTANCE_ID_EVENT, it runs onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent oIntent, int nFlags, int nStartId)
	{
		if (oIntent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(oIntent.getAction()))
			onTokenRefresh();
		stopSelf(nStartId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent oIntent)
	{
		return null;
	}
}
