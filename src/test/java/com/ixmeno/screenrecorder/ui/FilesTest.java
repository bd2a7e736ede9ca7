/*
 * tests of the Files page of PortalActivity: the list of recordings in the capture folder, playing
 * one with a tap, each row's menu (share, delete after a confirmation, preview) and deleting
 * several rows chosen in selection mode with the floating button. setUp writes four files into
 * CaptureApplication.FILE_PATH, registers durations for two with ShadowMediaMetadataRetriever,
 * builds the activity and turns the pager to page 1, where the list is. Rows are reached by
 * measuring and laying out the RecyclerView by hand so its children exist, and popup menus are
 * found by searching every window for a ListView. The dialogs are read back through
 * ShadowAlertDialog and the toasts through ShadowToast.
 */
package com.ixmeno.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.HostApplication;
import com.ixmeno.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class FilesTest
{
	private ActivityController<PortalActivity> oController;
	private PortalActivity oActivity;
	private RecyclerView oList;

	@Before
	public void setUp() throws Exception
	{
		// a zone half an hour off: durations are no clock times
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// FILE_PATH_DEFAULT_SD is not set yet when the test begins, so it is waited for before the
		// external path is set and used
		waitFor(() -> CaptureApplication.FILE_PATH_DEFAULT_SD != null);
		CaptureApplication.setExternalPath();
		new File(CaptureApplication.FILE_PATH).mkdirs();
		// 1500000 bytes shows as 1.5 Mb, which proves 1000 per unit (1024 would give 1.4), and
		// 125000 ms of duration shows as 02:05
		file("2026-12-01_10-00-00.mp4", 1500000, "125000");
		file("2026-12-03_10-00-00.mp4", 2048, "125000");
		// still being written: no duration yet
		file("2026-12-02_10-00-00.mp4", 999, null);
		// not an .mp4: the list count of 3 shows this file is left out
		file("notes.txt", 10, null);
		oController = Robolectric.buildActivity(PortalActivity.class).setup();
		oActivity = oController.get();
		((ViewPager) oActivity.findViewById(R.id.container)).setCurrentItem(1);
		// runs what the page switch posted to the main looper before the list is looked up
		idle();
		oList = (RecyclerView) oActivity.findViewById(R.id.list);
	}

	/**
	 * writes nSize zero bytes and, when sDuration is given, registers it in milliseconds as
	 * METADATA_KEY_DURATION for a data source built from this same path, so the retriever shadow
	 * hands it back only for that file
	 */
	private static void file(String sName, int nSize, String sDuration) throws Exception
	{
		String sPath = CaptureApplication.FILE_PATH + sName;
		FileOutputStream oOut = new FileOutputStream(sPath);
		oOut.write(new byte[nSize]);
		oOut.close();
		if (sDuration != null)
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(sPath)),
					MediaMetadataRetriever.METADATA_KEY_DURATION, sDuration);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * lays the list out 320 by 1000 on every call so its rows are present; nPos is a child index,
	 * which equals the adapter position only while every row fits and nothing has scrolled
	 */
	private View row(int nPos)
	{
		oList.measure(0, 0);
		oList.layout(0, 0, 320, 1000);
		return oList.getChildAt(nPos);
	}

	private static String text(View oRow, int nId)
	{
		return ((TextView) oRow.findViewById(nId)).getText().toString();
	}

	@Test
	public void listShowsRecordingsNewestNameFirst() throws Exception
	{
		// three rows sorted by name descending, which for these names puts the newest date first
		assertEquals(3, oList.getAdapter().getItemCount());
		assertEquals("2026-12-03_10-00-00.mp4", text(row(0), R.id.tv_name));
		assertEquals("2026-12-02_10-00-00.mp4", text(row(1), R.id.tv_name));
		assertEquals("2026-12-01_10-00-00.mp4", text(row(2), R.id.tv_name));
		assertEquals("2.0 kb", text(row(0), R.id.tv_size));
		assertEquals("1.5 Mb", text(row(2), R.id.tv_size));
		assertTrue(text(row(0), R.id.tv_date).matches("\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// the duration text is waited for rather than read at once; the file with no registered
		// duration ends up as 00:00
		waitFor(() -> text(row(0), R.id.tv_duration).equals("02:05"));
		waitFor(() -> text(row(1), R.id.tv_duration).equals("00:00"));
	}

	@Test
	public void tapPlaysTheFile()
	{
		// row 1 after sorting is the 2026-12-02 file
		row(1).performClick();
		idle();
		assertPlaying("2026-12-02_10-00-00.mp4");
	}

	/**
	 * the list page is the second fragment of the activity's manager, and its child fragment
	 * tagged "video" holds the VideoView whose path is checked
	 */
	private void assertPlaying(String sName)
	{
		Fragment oList = oActivity.getSupportFragmentManager().getFragments().get(1);
		VideoFragment oVideo = (VideoFragment) oList.getChildFragmentManager().findFragmentByTag("video");
		VideoView oView = (VideoView) oVideo.getView().findViewById(R.id.video);
		assertEquals(CaptureApplication.FILE_PATH + sName, shadowOf(oView).getVideoPath());
	}

	/** opens the row's menu and picks item nItem: share, delete, preview */
	private void menu(int nRow, int nItem)
	{
		row(nRow).findViewById(R.id.btn_menu).performClick();
		idle();
		ListView oMenu = null;
		// the popup menu opens in a window of its own, so every window's views are searched for a
		// ListView, and the last window holding one is used
		for (View oWindow : WindowManagerGlobal.getInstance().getWindowViews())
			if (oWindow instanceof ViewGroup && find((ViewGroup) oWindow) != null)
				oMenu = find((ViewGroup) oWindow);
		// performItemClick on the child at nItem stands for a tap on that entry of the menu
		oMenu.performItemClick(oMenu.getChildAt(nItem), nItem, nItem);
		idle();
	}

	/**
	 * depth-first search that returns the first ListView under oGroup, or null when there is none;
	 * a matching branch is searched twice, once to test and once to return
	 */
	private static ListView find(ViewGroup oGroup)
	{
		for (int i = 0; i < oGroup.getChildCount(); i++)
		{
			View oChild = oGroup.getChildAt(i);
			if (oChild instanceof ListView) return (ListView) oChild;
			if (oChild instanceof ViewGroup && find((ViewGroup) oChild) != null)
				return find((ViewGroup) oChild);
		}
		return null;
	}

	@Test
	public void rowMenuSharesDeletesAfterConfirmationAndPreviews()
	{
		menu(0, 0);
		Intent oShare = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, oShare.getAction());
		assertEquals("video/mp4", oShare.getType());
		assertEquals(Uri.parse("file://" + CaptureApplication.FILE_PATH + "2026-12-03_10-00-00.mp4"), oShare.getParcelableExtra(Intent.EXTRA_STREAM));

		// delete asks first, naming the file; after OK the file is gone, a "Deleted" toast shows
		// and the count falls from 3 to 2
		menu(0, 1);
		AlertDialog oDlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete 2026-12-03_10-00-00.mp4?", shadowOf(oDlg).getMessage().toString());
		oDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(CaptureApplication.FILE_PATH + "2026-12-03_10-00-00.mp4").exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, oList.getAdapter().getItemCount());

		// after the delete the rows are 12-02 and 12-01, so row 1 is the 12-01 file, and item 2
		// plays it in the video fragment
		menu(1, 2);
		assertPlaying("2026-12-01_10-00-00.mp4");
	}

	@Test
	public void selectionModeDeletesSelectedFiles()
	{
		// a recreated activity, whose pager gives back the list without making it anew
		oActivity = oController.recreate().get();
		idle();
		oList = (RecyclerView) oActivity.findViewById(R.id.list);
		FloatingActionButton oFab = (FloatingActionButton) oActivity.findViewById(R.id.fab);
		// a long click starts selection mode, selects the row and shows the button; a plain click
		// on the only selected row clears it, ends the mode and hides the button
		row(0).performLongClick();
		idle();
		assertTrue(row(0).isSelected());
		assertEquals(View.VISIBLE, oFab.getVisibility());
		row(0).performClick();
		idle();
		assertFalse(row(0).isSelected());
		assertEquals(View.GONE, oFab.getVisibility());

		row(0).performLongClick();
		// while selecting, Back ends selection mode instead of finishing the activity
		oActivity.onBackPressed();
		idle();
		assertFalse(oActivity.isFinishing());
		assertFalse(row(0).isSelected());

		// rows 0 and 2, the 12-03 and 12-01 files, are selected, so the dialog counts 2 files and
		// only 12-02 is left, not selected
		row(0).performLongClick();
		row(2).performClick();
		oFab.performClick();
		idle();
		AlertDialog oDlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete 2 files?", shadowOf(oDlg).getMessage().toString());
		oDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, oList.getAdapter().getItemCount());
		assertEquals("2026-12-02_10-00-00.mp4", text(row(0), R.id.tv_name));
		assertFalse(row(0).isSelected());
	}
}
