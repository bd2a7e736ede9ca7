/*
 * Records the screen into an MPEG-4 file: a MediaRecorder with a surface video source is fed by a
 * virtual display made from a MediaProjection. startRecord creates the output directory if needed
 * and works out the size, frame rate and density through getRecordingInfo and
 * calculateRecordingInfo. It then configures and prepares the recorder, builds the projection from
 * the consent stored on RecordService, starts recording and calls the listener's onStart.
 * stopRecord acts on the projection, recorder, display and file name that startRecord left in the
 * fields. It stops the projection, then the recorder, reports the file through onFinish and
 * releases the recorder and display.
 */
package com.ixmeno.screenrecorder.service;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixmeno.screenrecorder.CaptureApplication;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class RecordSession
{
	private static final String TAG = "RecordSession";
	/**
	 * Request code sent with the screen-capture consent intent; PortalActivity matches it in
	 * onActivityResult.
	 */
	public static final int CREATE_SCREEN_CAPTURE = 6541;

	private final Context oContext;
	private final MediaProjectionManager oProjectionManager;
	private final File oOutputDir;
	private final RecordListener oListener;
	/**
	 * Wall-clock time in milliseconds, set only after the recorder has started.
	 */
	public long nStartedTS;
	private boolean isRunning;
	private MediaProjection oProjection;
	private MediaRecorder oRecorder;
	private VirtualDisplay oDisplay;
	private String sOutputFileName;


	public RecordSession(Context oContext, RecordListener oListener)
	{
		this.oContext = oContext;
		this.oListener = oListener;
		this.oProjectionManager = (MediaProjectionManager) oContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		this.oOutputDir = new File(CaptureApplication.FILE_PATH);
	}

	/**
	 * Uses the real display metrics, which include system bars, and the current orientation. The
	 * high-quality camcorder profile caps the encoder size; without a profile it passes -1 for
	 * both sides and 30 fps.
	 */
	private RecordingInfo getRecordingInfo()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(displayMetrics);

		final int displayWidth = displayMetrics.widthPixels;
		final int displayHeight = displayMetrics.heightPixels;
		final int displayDensity = displayMetrics.densityDpi;
		Log.d(TAG, String.format("Display size: %s x %s @ %s", displayWidth, displayHeight, displayDensity));

		Configuration configuration = oContext.getResources().getConfiguration();
		final boolean isLandscapeDevice = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		Log.d(TAG, String.format("Display landscape: %s", isLandscapeDevice));

		final CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		final int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
		final int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
		final int cameraFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;
		Log.d(TAG, String.format("Camera size: %s x %s framerate: %s", cameraWidth, cameraHeight, cameraFrameRate));

		// Fixed at 100, so the UI size passed on is the full display size.
		final int sizePercentage = 100;
		Log.d(TAG, String.format("Size percentage: %s", sizePercentage));
		return calculateRecordingInfo(displayWidth, displayHeight, displayDensity, isLandscapeDevice, cameraWidth, cameraHeight, cameraFrameRate, sizePercentage);
	}

	public synchronized void startRecord()
	{
		// mkdirs is tried only when the directory is missing; on failure a toast is shown and no
		// recorder is created.
		if (!oOutputDir.exists() && !oOutputDir.mkdirs())
		{
			Log.e(TAG, String.format("Unable to create output directory '%s'.", oOutputDir.getAbsolutePath()));
			Toast.makeText(oContext, "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
			return;
		}

		RecordingInfo recordingInfo = getRecordingInfo();
		Log.d(TAG, String.format("Recording: %s x %s @ %s", recordingInfo.width, recordingInfo.height, recordingInfo.density));

		oRecorder = new MediaRecorder();
		// MediaRecorder needs its sources set before setOutputFormat and its encoders after it,
		// which is why the two microphone steps sit on either side of the format call.
		oRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		if (CaptureApplication.REC_MIC)
			oRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		oRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		oRecorder.setVideoFrameRate(recordingInfo.frameRate);
		oRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		oRecorder.setVideoSize(recordingInfo.width, recordingInfo.height);
		// In bits per second, the same whatever size was computed.
		oRecorder.setVideoEncodingBitRate(8000000);
		if (CaptureApplication.REC_MIC)
			oRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// The %< flag reuses the single Date argument, giving
		// year-month-day_hour-minute-second.mp4, so two starts in the same second get the same
		// name.
		String sFileNamePattern = "%tY-%<tm-%<td_%<tH-%<tM-%<tS.mp4";
		String sFileName =String.format(sFileNamePattern, new Date());
		sOutputFileName = new File(oOutputDir, sFileName).getAbsolutePath();
		Log.i(TAG, String.format("Output file '%s'.", sOutputFileName ));
		oRecorder.setOutputFile(sOutputFileName);
		try
		{
			oRecorder.prepare();
		}
		catch (IOException e)
		{
			// The recorder is released before the exception leaves, so its native resources are
			// not held after a failed prepare.
			oRecorder.release();
			throw new RuntimeException("Unable to prepare MediaRecorder.", e);
		}

		// The result code and intent were stored by PortalActivity after the user granted capture.
		oProjection = oProjectionManager.getMediaProjection(RecordService.nMediaRes, RecordService.oMediaIntent);

		// The input surface exists only after prepare, and it must reach the virtual display
		// before start so that the display's frames go straight to the encoder.
		Surface surface = oRecorder.getSurface();
		oDisplay = oProjection.createVirtualDisplay("_display_name",
                recordingInfo.width, recordingInfo.height, recordingInfo.density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                surface, null, null);
		oRecorder.start();

		isRunning = true;
		nStartedTS = System.currentTimeMillis();
		oListener.onStart();
		Log.d(TAG, "Screen recording started.");
	}

	/**
	 * Returns the display size when the display fits inside the profile. Otherwise it shrinks one
	 * side to the profile's limit and scales the other to keep the display's aspect ratio. The
	 * frame rate and density pass through unchanged.
	 */
	static RecordingInfo calculateRecordingInfo(int displayWidth, int displayHeight, int displayDensity, boolean isLandscapeDevice, int cameraWidth, int cameraHeight, int cameraFrameRate, int sizePercentage)
	{
		final int uiWidth = displayWidth * sizePercentage / 100;
		final int uiHeight = displayHeight * sizePercentage / 100;
		// Both sides are -1 only when no camcorder profile was found; then the display size is
		// used as is.
		if (cameraWidth == -1 && cameraHeight == -1)
			return new RecordingInfo(uiWidth, uiHeight, cameraFrameRate, displayDensity);

		final int cameraLandscapeWidth, cameraLandscapeHeight;
		// Profile sides are landscape; for a portrait device they are swapped so they line up with
		// the display's width and height.
		if (isLandscapeDevice)
		{
			cameraLandscapeWidth = cameraWidth;
			cameraLandscapeHeight = cameraHeight;
		}
		else
		{
			cameraLandscapeWidth = cameraHeight;
			cameraLandscapeHeight = cameraWidth;
		}

		if (cameraLandscapeWidth >= uiWidth && cameraLandscapeHeight >= uiHeight)
			return new RecordingInfo(uiWidth, uiHeight, cameraFrameRate, displayDensity);

		// Integer division truncates, so the scaled side may come out one pixel short of the exact
		// ratio. The height is clamped when it is the side that overflows more.
		if (uiWidth * cameraLandscapeHeight <= uiHeight * cameraLandscapeWidth)
		{
			// Example: a 1080x2340 portrait display with a 1920x1080 profile gives limits
			// 1080x1920. Since 1080*1920 <= 2340*1080, the height becomes 1920 and the width
			// 1080*1920/2340 = 886.
			final int adaptedWidth = uiWidth * cameraLandscapeHeight / uiHeight;
			return new RecordingInfo(adaptedWidth, cameraLandscapeHeight, cameraFrameRate, displayDensity);
		}

		final int adaptedHeight = uiHeight * cameraLandscapeWidth / uiWidth;
		return new RecordingInfo(cameraLandscapeWidth, adaptedHeight, cameraFrameRate, displayDensity);
	}

	/**
	 * Each of the first two steps that throws schedules a retry after 200 ms and returns, as long
	 * as nCounter is below five; past that the failure is logged and teardown goes on. A retry
	 * repeats every step, including those that already succeeded.
	 */
	public synchronized void stopRecord(final int nCounter)
	{
		try
		{
			if (oProjection!= null)
				oProjection.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (nCounter < 5)
			{
				// Handler() binds to the calling thread's looper, so the retry runs later on that
				// same thread, outside this call's lock.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						stopRecord(nCounter + 1);
					}
				}, 200);
				return;
			}
		}

		try
		{
			oRecorder.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (nCounter < 5)
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						stopRecord(nCounter + 1);
					}
				}, 200);
				return;
			}
		}

		try
		{
			// A failing listener is caught so the recorder and display are still released.
			oListener.onFinish(sOutputFileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			oRecorder.release();
			oDisplay.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Immutable result of calculateRecordingInfo, read by startRecord for the recorder and the
	 * virtual display.
	 */
	static final class RecordingInfo
	{
		final int width;
		final int height;
		final int frameRate;
		final int density;

		RecordingInfo(int width, int height, int frameRate, int density)
		{
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
			this.density = density;
		}
	}

	/**
	 * onStart fires after the recorder starts; onFinish receives the absolute output path after
	 * the recorder stops.
	 */
	public interface RecordListener
	{
		void onFinish(String sFileName);
		void onStart();
	}
}
