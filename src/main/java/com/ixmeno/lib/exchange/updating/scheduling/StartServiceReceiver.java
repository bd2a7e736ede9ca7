/*
 * Reacts to any broadcast by asking UpdateScheduler to schedule the next update. It ignores the
 * intent's contents, and does nothing below Lollipop.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import c.b.a.a.k.UpdateScheduler;

public class StartServiceReceiver extends BroadcastReceiver

{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Job scheduling is only available from Lollipop on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			UpdateScheduler.scheduleNext(context);
		}
	}

}
