package com.ixmeno.screenrecorder;

import android.Manifest;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.ixmeno.lib.exchange.common.ConnectionUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import exchangeserver.ExchangeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part before CaptureApplication starts, as a device would have it: a removable card,
 * the permissions granted before, and the stand-in exchange server that the setting points at.
 */
public class HostApplication extends CaptureApplication
{
	public static ExchangeServer oServer;

	@Override
	public void onCreate()
	{
		if (oServer != null)
			oServer.stop();
		startServer();
		try
		{
			// a new process each test: the singleton bound to the last test's main looper goes
			Field oInstance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			oInstance.setAccessible(true);
			oInstance.set(null, null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), hasCard());
		// a new process starts without the storage defaults that the last test's probe found
		FILE_PATH_DEFAULT_SD = null;
		FILE_PATH_DEFAULT_IN = null;
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		super.onCreate();
	}

	/** whether the device's external storage is a removable card */
	protected boolean hasCard()
	{
		return true;
	}

	public static void startServer()
	{
		try
		{
			oServer = new ExchangeServer(0);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		System.setProperty(ConnectionUnit.PROP_SERVER, oServer.getUrl());
	}

	/**
	 * The system's answer to the screen capture consent: a projection token (a Binder with a proxy of
	 * the hidden IMediaProjection). Robolectric enforces "register a callback before capture" for every
	 * target SDK, a device only from target 34, so that change is turned off here.
	 */
	public static Intent consent()
	{
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate()
		{
			@Override
			public boolean isChangeEnabled(long nChange)
			{
				return nChange != 269849258L;
			}
		});
		Binder oBinder = new Binder();
		IMediaProjection oProjection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (oProxy, oMethod, aArgs) ->
						oMethod.getName().equals("asBinder") ? oBinder
						: oMethod.getReturnType() == boolean.class ? Boolean.TRUE
						: oMethod.getReturnType() == int.class ? (Object) 0 : null);
		oBinder.attachInterface(oProjection, IMediaProjection.class.getName());
		Bundle oExtras = new Bundle();
		oExtras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", oBinder);
		return new Intent().putExtras(oExtras);
	}

	/** the overlay window that holds the view nId, or null */
	public static View window(int nId)
	{
		for (View oView : WindowManagerGlobal.getInstance().getWindowViews())
			if (oView.findViewById(nId) != null)
				return oView;
		return null;
	}

	/** the first message of each packet that the stand-in server got, where its "a" is sAction */
	public static List<JSONObject> messages(String sAction) throws Exception
	{
		List<JSONObject> aRes = new ArrayList<>();
		for (String sPacket : oServer.getPackets())
		{
			JSONArray aMessages = new JSONObject(sPacket).getJSONArray("messages");
			if (aMessages.length() > 0 && aMessages.getJSONObject(0).getString("a").equals(sAction))
				aRes.add(aMessages.getJSONObject(0));
		}
		return aRes;
	}

	/** runs the main looper until oCondition holds, for at most 10 s */
	public static void waitFor(Callable<Boolean> oCondition) throws Exception
	{
		long nEnd = System.currentTimeMillis() + 10000;
		while (!oCondition.call())
		{
			Assert.assertTrue("timed out", System.currentTimeMillis() < nEnd);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
