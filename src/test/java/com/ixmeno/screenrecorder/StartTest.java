package com.ixmeno.screenrecorder;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.ixmeno.lib.exchange.ExchangeLib;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.common.PacketsCommon;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import exchangeserver.ExchangeServer;

import static com.ixmeno.screenrecorder.HostApplication.oServer;
import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartTest
{
	@Test
	public void startReadsSettingsProbesStorageAndPingsOnce() throws Exception
	{
		Context oApp = RuntimeEnvironment.getApplication();
		assertEquals(5, CaptureApplication.START_TIMER);
		assertEquals("", CaptureApplication.FILE_PATH);
		assertFalse(CaptureApplication.REC_MIC);
		assertNotNull(ACRA.getErrorReporter());
		waitFor(() -> CaptureApplication.FILE_PATH_DEFAULT_SD != null);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Recorder Captures/", CaptureApplication.FILE_PATH_DEFAULT_SD);
		assertNull(CaptureApplication.FILE_PATH_DEFAULT_IN);

		assertEquals("scr-rec", SettingsExchange.IDENT_APP);
		assertEquals("UA-00000000-0", SettingsExchange.GA_ID);
		String sUID = oApp.getSharedPreferences("common", Context.MODE_PRIVATE).getString("uid", "");
		assertEquals(sUID, SettingsExchange.UID);
		waitFor(() -> oApp.getSharedPreferences("exchange", Context.MODE_PRIVATE).getLong("last", 0) > 0);
		JSONObject oPing = new JSONObject(oServer.getPackets().get(0));
		assertEquals(sUID, oPing.getString("uid"));
		assertEquals("scr-rec", oPing.getString("app"));
		assertEquals("day0", oPing.getString("cohort"));
		assertTrue(oApp.getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("ext_ping", false));

		int nCount = oServer.getPackets().size();
		ExchangeLib.init(oApp, null, null, null, null, null);
		ExchangeLib.ping();
		Thread.sleep(500);
		assertEquals(nCount, oServer.getPackets().size());
	}

	/** a device whose external storage is built in, and whose /storage/ can't be listed */
	public static class NoCardApplication extends HostApplication
	{
		@Override
		protected boolean hasCard()
		{
			return false;
		}
	}

	@Test
	@Config(application = NoCardApplication.class)
	public void withoutCardOrStorageListingTheLastResortGivesTheDefault() throws Exception
	{
		waitFor(() -> CaptureApplication.FILE_PATH_DEFAULT_SD != null);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Recorder Captures/", CaptureApplication.FILE_PATH_DEFAULT_SD);
	}

	@Test
	public void silentExceptionReachesTheCrashServer() throws Exception
	{
		// the stand-in on the annotation's port; the test JVM's hosts file puts its host here
		ExchangeServer oCrashServer = new ExchangeServer(5984);
		try
		{
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent crash"));
			waitFor(() -> !oCrashServer.getPackets().isEmpty());
			assertEquals(1, oCrashServer.getPackets().size());
			JSONObject oReport = new JSONObject(oCrashServer.getPackets().get(0));
			assertTrue(oReport.getString("STACK_TRACE").contains("silent crash"));
			assertEquals("com.ixmeno.screenrecorder", oReport.getString("PACKAGE_NAME"));
		}
		finally
		{
			oCrashServer.stop();
		}
	}

	@Test
	public void locationFixGoesIntoPackets() throws Exception
	{
		LocationManager oLM = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location oLoc = new Location(LocationManager.GPS_PROVIDER);
		oLoc.setLatitude(55.75);
		oLoc.setLongitude(37.62);
		oLoc.setTime(System.currentTimeMillis());
		shadowOf(oLM).simulateLocation(oLoc);
		waitFor(() -> Passport.getLocation() != null);
		JSONObject oLocJson = PacketsCommon.preparePacket().getJSONObject("loc");
		assertEquals(37.62, oLocJson.getDouble("x"), 0.001);
		assertEquals(55.75, oLocJson.getDouble("y"), 0.001);
	}
}
