package com.ixmeno.screenrecorder;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/** The device's part of a recording: on stop the recorder leaves its file, whose metadata tells the duration. */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder
{
	/** the recorder started last */
	public static RecorderShadow oLast;
	private long nStarted;

	@Implementation
	@Override
	protected void start()
	{
		super.start();
		nStarted = SystemClock.uptimeMillis();
		oLast = this;
	}

	@Implementation
	@Override
	protected void stop()
	{
		super.stop();
		try
		{
			FileOutputStream oOut = new FileOutputStream(getOutputPath());
			oOut.write(new byte[2048]);
			oOut.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(getOutputPath())),
				MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(SystemClock.uptimeMillis() - nStarted));
	}
}
