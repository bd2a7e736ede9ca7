/*
 * Shows a full-screen, translucent watermark layout over other apps and removes it again. show
 * posts the inflate-and-add step to the main thread and returns at once, so the view may not be
 * attached yet when it returns. hide runs on the caller's thread and removes the view unless
 * adding it failed. The window reference and the failure flag are the state the two share.
 */
package com.ixmeno.screenrecorder.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixmeno.screenrecorder.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class WatermarkOverlay
{
	private static final String TAG = "WatermarkOverlay";
	private final Context oContext;
	private Handler oHandler;
	private WindowManager oWM;
	private View oWindow;
	/**
	 * Set when addView throws, so hide does not try to remove a view that was never added.
	 */
	private volatile AtomicBoolean bIsFailedOverlay = new AtomicBoolean(false);


	public WatermarkOverlay(Context oContext)
	{
		this.oContext = oContext;
	}

	public WatermarkOverlay show()
	{
		oHandler = new Handler(Looper.getMainLooper());
		oHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						bIsFailedOverlay.set(false);
						if (oWM == null)
							oWM = (WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE);

						oWindow = LinearLayout.inflate(oContext, R.layout.view_watermark, null);

						// TYPE_PHONE lets the window draw over other apps, and FLAG_NOT_TOUCHABLE
						// passes touches through to whatever lies beneath.
						WindowManager.LayoutParams oLP = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_PHONE,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								PixelFormat.TRANSLUCENT);
						oLP.format = PixelFormat.TRANSLUCENT;


						try
						{
							oWM.addView(oWindow, oLP);
						}
						catch (Exception e)
						{
							Toast.makeText(oContext, R.string.error_overlay, Toast.LENGTH_SHORT).show();
							bIsFailedOverlay.set(true);
						}
					}
				});

		return this;
	}

	public void hide()
	{
		if (oWM != null && oWindow != null)
		{
			try
			{
				Log.d(TAG, "close win");
				if (!bIsFailedOverlay.get())
					oWM.removeView(oWindow);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Cleared even when removal throws, so a second hide does nothing.
		oWindow = null;
	}

}
