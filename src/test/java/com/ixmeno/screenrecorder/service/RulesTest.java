/*
 * tests of rules the screens build on, each driven directly: calculateRecordingInfo picking the
 * recording size from the display, a camera size and a percentage; CountDownOverlay ticking, being
 * dragged and closing its window; FileInfo turning byte counts into text; and extractGzipFile
 * reporting its steps. Timed callbacks run by moving the main looper forward with Robolectric's
 * idleFor, and the overlay's window is looked up through HostApplication.window. Results are
 * compared as joined strings, so a failure shows the whole value at once.
 */
package com.ixmeno.screenrecorder.service;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixmeno.screenrecorder.HostApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.model.FileInfo;
import com.ixmeno.screenrecorder.utils.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static com.ixmeno.screenrecorder.HostApplication.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RulesTest
{
	@Rule
	public TemporaryFolder oTemp = new TemporaryFolder();

	@Test
	public void recordingSizeKeepsDisplayUnlessCameraIsSmaller()
	{
		// with -1 for both camera figures the display size comes back as it is, 1440x2560
		assertSize(1440, 2560, RecordSession.calculateRecordingInfo(1440, 2560, 560, false, -1, -1, 30, 100));
		// a 720x1280 display is already under 1920x1080, so it is kept
		assertSize(720, 1280, RecordSession.calculateRecordingInfo(720, 1280, 320, false, 1920, 1080, 30, 100));
		// 1440x2560 is over 1920x1080 turned upright, so it drops to 1080x1920, while the frame
		// rate and density pass through from the arguments
		RecordSession.RecordingInfo oInfo = RecordSession.calculateRecordingInfo(1440, 2560, 560, false, 1920, 1080, 24, 100);
		assertSize(1080, 1920, oInfo);
		assertEquals(24, oInfo.frameRate);
		assertEquals(560, oInfo.density);
		assertSize(1920, 1080, RecordSession.calculateRecordingInfo(2560, 1440, 560, true, 1920, 1080, 30, 100));
		// at 50 the display is halved first, 2560x1440 to 1280x720, which already fits under
		// 1920x1080, so the camera size plays no part
		assertSize(1280, 720, RecordSession.calculateRecordingInfo(2560, 1440, 560, true, 1920, 1080, 30, 50));
		// a tall screen: the height overflows, whatever the orientation
		assertSize(864, 1920, RecordSession.calculateRecordingInfo(1080, 2400, 420, false, 1920, 1080, 30, 100));
		// the same screen with its sides swapped: 2400 is cut to 1920, and 1080 scales by
		// 1920/2400 to 864, keeping the 9:20 shape
		assertSize(1920, 864, RecordSession.calculateRecordingInfo(2400, 1080, 420, true, 1920, 1080, 30, 100));
	}

	/**
	 * width and height are compared as one "WxH" string, so a failure shows both sides
	 */
	private static void assertSize(int nWidth, int nHeight, RecordSession.RecordingInfo oInfo)
	{
		assertEquals(nWidth + "x" + nHeight, oInfo.width + "x" + oInfo.height);
	}

	@Test
	public void countdownTicksEachSecondThenFinishes()
	{
		List<String> aCalls = new ArrayList<>();
		CountDownOverlay oOverlay = new CountDownOverlay(3, RuntimeEnvironment.getApplication(), new CountDownOverlay.CountDownListener()
		{
			@Override
			public void onValue(int nValue)
			{
				aCalls.add(String.valueOf(nValue));
			}

			@Override
			public void onFinish()
			{
				aCalls.add("finish");
			}

			@Override
			public void onCancel()
			{
				aCalls.add("cancel");
			}
		});
		oOverlay.show();
		// 2.5 s of looper time covers the ticks at 1 s and 2 s but not the end at 3 s; the start
		// value 3 is never reported to onValue
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("[2, 1]", aCalls.toString());
		View oWindow = window(R.id.tv_counter);
		assertNotNull(oWindow);
		// dragged 30 px left and 30 px down, the window follows the finger
		oWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		oWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 70, 130, 0));
		WindowManager.LayoutParams oLP = (WindowManager.LayoutParams) oWindow.getLayoutParams();
		// the window follows the finger by (-30, +30), so ending at 50,65 means it sat at 80,35
		// before the move
		assertEquals("50,65", oLP.x + "," + oLP.y);
		// one more second reaches 3 s: onFinish runs and the window is removed, and onCancel is
		// never called on this path
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[2, 1, finish]", aCalls.toString());
		assertNull(window(R.id.tv_counter));
	}

	/**
	 * a unit steps up only once the count is over 1000 of the one below: exactly 1000000 bytes
	 * stays 1000.0 kb and one byte more is 1.0 Mb, 1000000000 stays 1000.0 Mb, and 2500000000 is
	 * 2.5 Gb
	 */
	@Test
	public void sizeTextUsesStrictDecimalThresholds() throws Exception
	{
		assertEquals("1000.0 kb", new FileInfo(file(1000000)).getSize());
		assertEquals("1.0 Mb", new FileInfo(file(1000001)).getSize());
		assertEquals("1000.0 Mb", new FileInfo(file(1000000000)).getSize());
		assertEquals("2.5 Gb", new FileInfo(file(2500000000L)).getSize());
	}

	@Test
	public void gzipFileIsExtracted() throws Exception
	{
		File oIn = oTemp.newFile();
		GZIPOutputStream oOut = new GZIPOutputStream(new FileOutputStream(oIn));
		oOut.write("recorded".getBytes("UTF-8"));
		// close ends the gzip stream and writes its trailer; without it the input would be cut
		// short
		oOut.close();
		File oOutFile = oTemp.newFile();
		List<String> aCalls = new ArrayList<>();
		Files.extractGzipFile(oIn.getPath(), oOutFile.getPath(), new Files.OnStatus()
		{
			public void onStart() { aCalls.add("start"); }
			public void onProgress(long nCount, long nSize) { aCalls.add(nCount + "/" + nSize); }
			public void onFinish() { aCalls.add("finish"); }
			public void onError(String sError) { aCalls.add("error"); }
		});
		// one progress call for the 8 bytes of "recorded", count and size both 8, between start
		// and finish, and onError never runs
		assertEquals("[start, 8/8, finish]", aCalls.toString());
		assertEquals("recorded", new String(java.nio.file.Files.readAllBytes(oOutFile.toPath()), "UTF-8"));
	}

	/**
	 * a temp file of nSize bytes made with setLength, so multi-gigabyte sizes need no bytes
	 * written by the test
	 */
	private File file(long nSize) throws Exception
	{
		File oFile = oTemp.newFile();
		RandomAccessFile oRaf = new RandomAccessFile(oFile, "rw");
		oRaf.setLength(nSize);
		oRaf.close();
		return oFile;
	}
}
