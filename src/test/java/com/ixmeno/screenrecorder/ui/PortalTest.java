/*
 * checks the portal's frame and its logging: PortalActivity shows an action bar and two tabs,
 * Capture and Files, starting on Capture, and opening it writes one act.open event for portal to
 * the events table of ixmeno_events.db. A second launch with a filename extra must start the pager
 * on Files instead.
 */
package com.ixmeno.screenrecorder.ui;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.ixmeno.screenrecorder.HostApplication;
import com.ixmeno.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PortalTest
{
	@Test
	public void portalShowsTwoTabsLogsOpeningAndOpensFilesForAFileName() throws Exception
	{
		PortalActivity oActivity = Robolectric.buildActivity(PortalActivity.class).setup().get();
		assertNotNull(oActivity.getSupportActionBar());
		TabLayout oTabs = (TabLayout) oActivity.findViewById(R.id.tabs);
		assertEquals(2, oTabs.getTabCount());
		assertEquals("Capture", oTabs.getTabAt(0).getText().toString());
		assertEquals("Files", oTabs.getTabAt(1).getText().toString());
		assertEquals(0, ((ViewPager) oActivity.findViewById(R.id.container)).getCurrentItem());
		// the row count is polled until it reaches 1, so a write that lands after setup returns
		// still counts
		waitFor(() -> opened() == 1);

		// /x.mp4 does not exist; the extra alone moves the pager to page 1
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), PortalActivity.class).putExtra("filename", "/x.mp4");
		oActivity = Robolectric.buildActivity(PortalActivity.class, oIntent).setup().get();
		assertEquals(1, ((ViewPager) oActivity.findViewById(R.id.container)).getCurrentItem());
	}

	/**
	 * opens the database read-only on each call and counts rows with name act.open and act portal,
	 * closing the connection before returning
	 */
	private static long opened()
	{
		SQLiteDatabase oDb = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ixmeno_events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		long nRes = DatabaseUtils.queryNumEntries(oDb, "events", "name=? AND act=?", new String[] {"act.open", "portal"});
		oDb.close();
		return nRes;
	}
}
