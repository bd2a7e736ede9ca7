package com.ixmeno.lib.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.screenrecorder.HostApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EventsTest
{
	@Test
	public void eventsAreBatchedAndClearedOnlyAfterOkAnswer() throws Exception
	{
		event("a", 1);
		event("b", 2);
		assertEquals(0, batches().size());
		EventCollectorBase.createEvent("test.ev", "c", 3);
		waitFor(() -> count(null) == 0);
		assertEquals(1, batches().size());
		assertEquals(3, batches().get(0).length());
		assertEquals("test.ev", batches().get(0).getJSONObject(0).getString("a"));

		HostApplication.oServer.stop();
		event("d", 4);
		event("e", 5);
		event("f", 6);
		Thread.sleep(500);
		assertEquals(3, count("sent=0"));

		HostApplication.startServer();
		EventCollectorBase.createEvent("test.ev", "g", 7);
		waitFor(() -> count(null) == 0);
		assertEquals(4, batches().get(0).length());

		// after destroy the next event opens the database again
		EventCollectorBase.destroy();
		event("h", 8);
	}

	/** creates an event and waits until it is stored */
	private static void event(String sAct, long nTs) throws Exception
	{
		int nCount = count(null);
		EventCollectorBase.createEvent("test.ev", sAct, nTs);
		waitFor(() -> count(null) == nCount + 1);
	}

	private static int count(String sWhere)
	{
		SQLiteDatabase oDb = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ixmeno_events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor oCursor = oDb.query("events", null, sWhere, null, null, null, null);
		int nRes = oCursor.getCount();
		oCursor.close();
		oDb.close();
		return nRes;
	}

	/** the events of each "nezabudka" packet that the server got */
	private static List<JSONArray> batches() throws Exception
	{
		List<JSONArray> aRes = new ArrayList<>();
		for (JSONObject oMessage : HostApplication.messages("nezabudka"))
			aRes.add(oMessage.getJSONArray("events"));
		return aRes;
	}
}
