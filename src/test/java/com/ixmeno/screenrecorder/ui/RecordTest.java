/*
 * tests of the whole capture flow from the Capture page: the start button, the screen-capture
 * consent, RecordService with its countdown overlay, the recorder's settings, the foreground and
 * saved notifications, and the microphone, timer and save-path settings with their dialogs.
 * RecorderShadow replaces MediaRecorder and keeps the last one made in oLast, so tests read back
 * the size, audio source and output path the app set. A recording starts with a click, the consent
 * result from HostApplication.consent(), and then a RecordService built from the next
 * started-service intent and given startCommand by hand; a stop click queues another intent
 * delivered the same way. Static settings of CaptureApplication such as START_TIMER, REC_MIC and
 * FILE_PATH are set directly by the tests.
 */
package com.ixmeno.screenrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.HostApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.RecorderShadow;
import com.ixmeno.screenrecorder.service.RecordService;
import com.ixmeno.screenrecorder.service.RecordSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

import static com.ixmeno.screenrecorder.HostApplication.waitFor;
import static com.ixmeno.screenrecorder.HostApplication.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = RecorderShadow.class)
public class RecordTest
{
	private Application oApp;
	private PortalActivity oActivity;

	@Before
	public void setUp() throws Exception
	{
		oApp = RuntimeEnvironment.getApplication();
		// a zone half an hour off: durations are no clock times
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		waitFor(() -> CaptureApplication.FILE_PATH_DEFAULT_SD != null);
	}

	/**
	 * with bStorage the write permission is granted and the external path set before the activity
	 * is built, so it opens with a save path; without it no path is chosen, which the toast test
	 * relies on
	 */
	private void openPortal(boolean bStorage)
	{
		if (bStorage)
		{
			shadowOf(oApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			CaptureApplication.setExternalPath();
		}
		oActivity = Robolectric.buildActivity(PortalActivity.class).setup().get();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView view(int nId)
	{
		return (TextView) oActivity.findViewById(nId);
	}

	/** taps the main button and gives the capture consent; returns the service the system starts */
	private ServiceController<RecordService> startRecording()
	{
		oActivity.findViewById(R.id.frame_start_stop).performClick();
		ShadowActivity.IntentForResult oConsent = shadowOf(oActivity).getNextStartedActivityForResult();
		assertEquals(RecordSession.CREATE_SCREEN_CAPTURE, oConsent.requestCode);
		// RESULT_OK with HostApplication.consent() as data answers the consent request as the
		// system would once the user agrees
		shadowOf(oActivity).receiveResult(oConsent.intent, Activity.RESULT_OK, HostApplication.consent());
		// Robolectric only records startService calls, so the service is built from that intent
		// with start id 1; later commands on the same controller pass 2, 3 and so on
		return Robolectric.buildService(RecordService.class, nextRecordService()).create().startCommand(0, 1);
	}

	/** the next intent that starts RecordService (Google Analytics starts its own service too) */
	private Intent nextRecordService()
	{
		Intent oIntent;
		do
			oIntent = shadowOf(oApp).getNextStartedService();
		while (!oIntent.getComponent().getClassName().equals(RecordService.class.getName()));
		return oIntent;
	}

	@Test
	public void recordsAfterCountdownAndStopsFromButton() throws Exception
	{
		openPortal(true);
		assertEquals("Start", view(R.id.btn_start_stop).getText().toString());
		ServiceController<RecordService> oService = startRecording();
		idle();
		// the counter opens at 5 with no timer set, shows 1 after 4 more seconds, and the fifth
		// second removes the window and starts recording
		TextView oCounter = (TextView) window(R.id.tv_counter).findViewById(R.id.tv_counter);
		assertEquals("5", oCounter.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("1", oCounter.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(window(R.id.tv_counter));
		assertTrue(RecordService.isWorking);
		assertEquals("Stop", view(R.id.btn_start_stop).getText().toString());
		assertTrue(oActivity.findViewById(R.id.btn_circle).isSelected());
		// the recorder gets the display's real size, which getRealMetrics gives including system
		// bars
		DisplayMetrics oMetrics = new DisplayMetrics();
		oActivity.getWindowManager().getDefaultDisplay().getRealMetrics(oMetrics);
		assertEquals(oMetrics.widthPixels, RecorderShadow.oLast.getVideoWidth());
		assertEquals(oMetrics.heightPixels, RecorderShadow.oLast.getVideoHeight());
		// the microphone is off unless set, so audio does not come from MIC
		assertNotEquals(MediaRecorder.AudioSource.MIC, RecorderShadow.oLast.getAudioSource());
		assertTrue(RecorderShadow.oLast.getOutputPath().startsWith(CaptureApplication.FILE_PATH));
		Notification oRecording = shadowOf(oService.get()).getLastForegroundNotification();
		assertEquals("Recording", shadowOf(oRecording).getContentTitle().toString());
		// the shown time follows the real clock rather than the looper, so a real sleep is needed
		// before idleFor runs the screen update; the pattern allows 1 to 9 s
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view(R.id.tv_time).getText().toString().matches("00:0[1-9]"));

		oActivity.findViewById(R.id.frame_start_stop).performClick();
		oService.withIntent(nextRecordService()).startCommand(0, 2);
		idle();
		assertFalse(RecordService.isWorking);
		assertEquals("Start", view(R.id.btn_start_stop).getText().toString());
		File[] aFiles = new File(CaptureApplication.FILE_PATH).listFiles();
		assertEquals(1, aFiles.length);
		// one file, named by date and time as yyyy-MM-dd_HH-mm-ss.mp4
		assertTrue(aFiles[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
		NotificationManager oNM = (NotificationManager) oApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// the saved notification comes later, so it is polled for; its text is the file name and
		// duration, and its content intent opens PortalActivity on the Files page
		waitFor(() -> shadowOf(oNM).getAllNotifications().size() == 1);
		Notification oRecorded = shadowOf(oNM).getAllNotifications().get(0);
		assertEquals("Recording saved", shadowOf(oRecorded).getContentTitle().toString());
		assertTrue(shadowOf(oRecorded).getContentText().toString().matches(aFiles[0].getName() + ", 00:0[1-9]"));
		Intent oOpen = shadowOf(oRecorded.contentIntent).getSavedIntent();
		PortalActivity oFiles = Robolectric.buildActivity(PortalActivity.class, oOpen).setup().get();
		assertEquals(1, ((ViewPager) oFiles.findViewById(R.id.container)).getCurrentItem());
	}

	@Test
	public void countdownZeroStartsAtOnceStopDuringCountdownCancelsAndEachNotificationOpensItsFile() throws Exception
	{
		// START_TIMER 0 skips the overlay entirely, and setMic(true) makes the recorder take audio
		// from MIC
		CaptureApplication.START_TIMER = 0;
		CaptureApplication.setMic(true);
		openPortal(true);
		ServiceController<RecordService> oService = startRecording();
		idle();
		assertEquals(MediaRecorder.AudioSource.MIC, RecorderShadow.oLast.getAudioSource());
		assertNull(window(R.id.tv_counter));
		assertEquals("Stop", view(R.id.btn_start_stop).getText().toString());
		Notification oRecording = shadowOf(oService.get()).getLastForegroundNotification();
		// the foreground notification's content intent, sent back to the service, stops the
		// recording
		oService.withIntent(shadowOf(oRecording.contentIntent).getSavedIntent()).startCommand(0, 2);
		idle();
		assertFalse(RecordService.isWorking);
		assertEquals(1, new File(CaptureApplication.FILE_PATH).listFiles().length);

		// with 3 s and a stop after 1 s the countdown is cancelled: the window goes and, even 5 s
		// later, recording never starts
		CaptureApplication.START_TIMER = 3;
		oService = startRecording();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(window(R.id.tv_counter));
		oActivity.findViewById(R.id.frame_start_stop).performClick();
		oService.withIntent(nextRecordService()).startCommand(0, 3);
		idle();
		assertNull(window(R.id.tv_counter));
		assertFalse(RecordService.isWorking);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(RecordService.isWorking);
		assertEquals("Start", view(R.id.btn_start_stop).getText().toString());

		// a stop in the countdown's last second, when the session is made but not started
		RecorderShadow oLastRecorder = RecorderShadow.oLast;
		oService = startRecording();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		oActivity.findViewById(R.id.frame_start_stop).performClick();
		oService.withIntent(nextRecordService()).startCommand(0, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(window(R.id.tv_counter));
		assertFalse(RecordService.isWorking);
		// the recorder is still the one from the first recording, so this stop kept the made
		// session from ever creating a recorder
		assertSame(oLastRecorder, RecorderShadow.oLast);

		// a second recording: each "recorded" notification opens its own file
		Thread.sleep(1000);
		// after the one-second pause above, this recording's name, which includes seconds, cannot
		// match the first file's
		CaptureApplication.START_TIMER = 0;
		oService = startRecording();
		idle();
		oService.withIntent(shadowOf(shadowOf(oService.get()).getLastForegroundNotification().contentIntent).getSavedIntent()).startCommand(0, 5);
		idle();
		NotificationManager oNM = (NotificationManager) oApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// two saved notifications, one per finished recording, as the cancelled countdowns add
		// none; each one's filename extra must match the name at the start of its text
		waitFor(() -> shadowOf(oNM).getAllNotifications().size() == 2);
		for (Notification oRecorded : shadowOf(oNM).getAllNotifications())
		{
			String sFile = shadowOf(oRecorded.contentIntent).getSavedIntent().getStringExtra("filename");
			assertTrue(shadowOf(oRecorded).getContentText().toString().startsWith(new File(sFile).getName() + ", "));
		}
	}

	@Test
	public void withoutPathOrPermissionTheToastShows()
	{
		// without storage permission no path is set, so start shows the toast and never asks for
		// capture consent
		openPortal(false);
		assertEquals("Choose where to save recordings", view(R.id.btn_path_value).getText().toString());
		oActivity.findViewById(R.id.frame_start_stop).performClick();
		assertEquals("Choose where to save recordings", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(oActivity).getNextStartedActivityForResult());
	}

	@Test
	public void microphoneSwitchFollowsPermission()
	{
		openPortal(false);
		Switch oMic = (Switch) oActivity.findViewById(R.id.sw_mic);
		// the click sets REC_MIC before the permission is known; a denial then unchecks the switch
		// and stores false under mic, while a grant keeps it checked and stores true
		oMic.performClick();
		assertTrue(CaptureApplication.REC_MIC);
		oActivity.onRequestPermissionsResult(PortalActivity.REQ_PERM_STORAGE, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(oMic.isChecked());
		assertFalse(oApp.getSharedPreferences("capture", Context.MODE_PRIVATE).getBoolean("mic", true));

		oMic.performClick();
		oActivity.onRequestPermissionsResult(PortalActivity.REQ_PERM_STORAGE, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(oMic.isChecked());
		assertTrue(oApp.getSharedPreferences("capture", Context.MODE_PRIVATE).getBoolean("mic", false));
	}

	@Test
	public void timerDialogStoresOnOkOnly()
	{
		openPortal(false);
		oActivity.findViewById(R.id.btn_timer).performClick();
		idle();
		AlertDialog oDlg = ShadowAlertDialog.getLatestAlertDialog();
		SeekArc oArc = (SeekArc) oDlg.findViewById(R.id.timer);
		// 5 is the starting value with nothing stored
		assertEquals(5, oArc.getProgress());
		// a press and release at the arc's corner land on 9, which the dialog shows as "9 s"
		// before any OK
		touch(oArc, MotionEvent.ACTION_DOWN);
		touch(oArc, MotionEvent.ACTION_UP);
		assertEquals(9, oArc.getProgress());
		assertEquals("9 s", ((TextView) oDlg.findViewById(R.id.timer_value)).getText().toString());
		// OK copies 9 into START_TIMER, the timer preference and the button's label
		oDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(9, CaptureApplication.START_TIMER);
		assertEquals(9, oApp.getSharedPreferences("capture", Context.MODE_PRIVATE).getInt("timer", 0));
		assertEquals("9 s", view(R.id.btn_timer_value).getText().toString());

		oActivity.findViewById(R.id.btn_timer).performClick();
		idle();
		oDlg = ShadowAlertDialog.getLatestAlertDialog();
		((SeekArc) oDlg.findViewById(R.id.timer)).setProgress(2);
		// Cancel drops the arc's change, so START_TIMER keeps 9 rather than 2
		oDlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(9, CaptureApplication.START_TIMER);
	}

	/** a touch at the arc's top-left corner: 315 degrees clockwise from the top */
	private static void touch(View oView, int nAction)
	{
		// the dialog must be laid out, or (0,0) would not be the arc's corner
		assertTrue(oView.getWidth() > 0);
		oView.dispatchTouchEvent(MotionEvent.obtain(0, 0, nAction, 0, 0, 0));
	}

	@Test
	public void pathDialogOffersTheCardAndShowsFreeSpace() throws Exception
	{
		openPortal(true);
		// an empty FILE_PATH makes the dialog pick a default; the card's folder gets an .mp4 so
		// the list holds one file after OK
		CaptureApplication.FILE_PATH = "";
		new File(CaptureApplication.FILE_PATH_DEFAULT_SD).mkdirs();
		new File(CaptureApplication.FILE_PATH_DEFAULT_SD, "a.mp4").createNewFile();
		oActivity.findViewById(R.id.btn_path).performClick();
		idle();
		AlertDialog oDlg = ShadowAlertDialog.getLatestAlertDialog();
		// the internal choice is disabled and reads Not available here, while the card is
		// preselected with its free space in GB to one decimal
		assertFalse(oDlg.findViewById(R.id.path_value_internal).isEnabled());
		assertEquals("Not available", ((TextView) oDlg.findViewById(R.id.tv_size_internal)).getText().toString());
		assertTrue(oDlg.findViewById(R.id.path_value_external).isSelected());
		assertTrue(((TextView) oDlg.findViewById(R.id.tv_size_external)).getText().toString().matches("\\d+\\.\\d GB free"));
		// an internal default whose folder doesn't exist yet, measured by the refresh after OK
		CaptureApplication.FILE_PATH_DEFAULT_IN = new File(oApp.getFilesDir(), "Recorder Captures") + "/";
		// OK stores the card path in FILE_PATH and the path preference, shows it on the button and
		// reloads the list, which then finds a.mp4
		oDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(CaptureApplication.FILE_PATH_DEFAULT_SD, CaptureApplication.FILE_PATH);
		assertEquals(CaptureApplication.FILE_PATH, oApp.getSharedPreferences("capture", Context.MODE_PRIVATE).getString("path", ""));
		assertEquals(CaptureApplication.FILE_PATH, view(R.id.btn_path_value).getText().toString());
		RecyclerView oList = (RecyclerView) oActivity.findViewById(R.id.list);
		assertEquals(1, oList.getAdapter().getItemCount());
		// free space is filled in later, so the button and, through a fresh dialog, the internal
		// figure are polled; 0.0 is refused because a folder on no disk reads that
		waitFor(() -> view(R.id.btn_path_space).getText().toString().matches("\\d+\\.\\d GB free"));
		waitFor(() ->
		{
			String sSizeInt = sizes().split("\\|")[0];
			return sSizeInt.matches("\\d+\\.\\d GB free") && !sSizeInt.equals("0.0 GB free");
		});

		// with both folders there, each choice shows its free space, not the disk's size; a folder
		// on no disk shows 0.0 first, so the next figure is known to be new
		String sInternal = CaptureApplication.FILE_PATH_DEFAULT_IN;
		// the internal folder now exists for the rest of the test, while the nowhere path first
		// gives 0.0 for internal
		new File(sInternal).mkdirs();
		CaptureApplication.FILE_PATH_DEFAULT_IN = "/nowhere/Recorder Captures/";
		confirmPath();
		waitFor(() -> sizes().startsWith("0.0 GB free|"));
		CaptureApplication.FILE_PATH_DEFAULT_IN = sInternal;
		confirmPath();
		// sDisk is the disk's total size in the same format, bytes / 1000 / 1000 / 1000 as GB, and
		// the final figures must differ from it, so free space, not capacity, is shown
		String sDisk = oApp.getString(R.string.string_space, 1.0f * new File(sInternal).getTotalSpace() / 1000 / 1000 / 1000);
		waitFor(() ->
		{
			String sSizes = sizes();
			return sSizes.matches("\\d+\\.\\d GB free\\|\\d+\\.\\d GB free") && !sSizes.startsWith("0.0") && !sSizes.contains(sDisk);
		});
	}

	/** OK in the path dialog shown last */
	private static void confirmPath()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** the figures of a path dialog opened now: internal|external */
	private String sizes()
	{
		// each call opens a new dialog and reads it, so polling sees figures worked out after the
		// last change
		oActivity.findViewById(R.id.btn_path).performClick();
		idle();
		AlertDialog oDlg = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) oDlg.findViewById(R.id.tv_size_internal)).getText() + "|" + ((TextView) oDlg.findViewById(R.id.tv_size_external)).getText();
	}
}
