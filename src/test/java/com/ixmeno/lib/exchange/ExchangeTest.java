package com.ixmeno.lib.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixmeno.lib.exchange.gcm.InstanceIDService;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.screenrecorder.HostApplication;
import com.ixmeno.screenrecorder.ui.PortalActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ExchangeTest
{
	@Test
	public void eventsAndScreenViewsReachTracker() throws Exception
	{
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
		Robolectric.buildActivity(PortalActivity.class).setup();
		EventCollector.createGAEvent("settings", "set_timer", "value_3", 1L);
		EventCollector.tryToSendGA();
		waitFor(() -> hit("t=screenview") && hit("t=event"));
		assertEquals(true, hit("cd=/PortalActivity/RecorderFragment"));
		assertEquals(true, hit("ea=set_timer, ec=settings, el=value_3, ev=1"));
		assertEquals(true, hit("tid=UA-00000000-0"));
	}

	private static boolean hit(String sPart)
	{
		for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("GAv4"))
			if (oItem.msg.startsWith("Dry run enabled. Would have sent hit") && oItem.msg.contains(sPart))
				return true;
		return false;
	}

	@Test
	public void pushTokenIsSentAtMostEveryHalfHourAndBroadcast() throws Exception
	{
		List<String> aBroadcast = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context oContext, Intent oIntent)
			{
				aBroadcast.add(oIntent.getStringExtra("token"));
			}
		}, new IntentFilter("push token"));
		String sToken = FirebaseInstanceId.getInstance().getToken();
		waitFor(() -> aBroadcast.size() == 1);
		assertEquals(Arrays.asList(sToken), tokens());

		Robolectric.buildService(InstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		waitFor(() -> aBroadcast.size() == 2);
		assertEquals(sToken, aBroadcast.get(1));
		assertEquals(1, tokens().size());

		// a new token within the half hour is sent all the same
		InstanceIDService.sendRegistrationToServer("new token");
		waitFor(() -> aBroadcast.size() == 3);
		assertEquals(Arrays.asList(sToken, "new token"), tokens());
	}

	private static List<String> tokens() throws Exception
	{
		List<String> aRes = new ArrayList<>();
		for (JSONObject oMessage : HostApplication.messages("push_token"))
			aRes.add(oMessage.getString("token"));
		return aRes;
	}
}
