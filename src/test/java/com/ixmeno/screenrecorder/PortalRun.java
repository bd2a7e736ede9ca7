package com.ixmeno.screenrecorder;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.screenrecorder.ui.PortalActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import exchangeserver.ExchangeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric, the app's host here, creates CaptureApplication from the
 * manifest and launches PortalActivity; this prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalRun
{
	/** the stand-in exchange server, and the setting that points the app at it */
	@BeforeClass
	public static void startExchangeServer() throws Exception
	{
		System.setProperty(ConnectionUnit.PROP_SERVER, new ExchangeServer(0).getUrl());
	}

	@Test
	public void start() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		PortalActivity oActivity = Robolectric.buildActivity(PortalActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View oRoot = oActivity.getWindow().getDecorView();
		System.out.println("app: " + oActivity.getTitle());
		print(oRoot, "");
		Bitmap oBmp = Bitmap.createBitmap(oRoot.getWidth(), oRoot.getHeight(), Bitmap.Config.ARGB_8888);
		oRoot.draw(new Canvas(oBmp));
		File oFile = new File("target/portal.png");
		FileOutputStream oOut = new FileOutputStream(oFile);
		oBmp.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		oOut.close();
		System.out.println("screenshot: " + oFile.getAbsolutePath());
	}

	private static void print(View oView, String sIndent)
	{
		if (oView.getVisibility() != View.VISIBLE) return;
		if (oView instanceof TextView && ((TextView) oView).getText().length() > 0)
			System.out.println(sIndent + ((TextView) oView).getText());
		if (oView instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) oView).getChildCount(); i++)
				print(((android.view.ViewGroup) oView).getChildAt(i), sIndent);
	}
}
