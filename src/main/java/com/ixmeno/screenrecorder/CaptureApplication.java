/*
 * Sets up the screen recorder application: crash reporting, the saved capture settings, and a
 * background search for default save folders on internal and removable storage. The settings live
 * as static fields mirrored in the "capture" preferences; the setters change both, and onCreate
 * reads them back at the next start. FILE_PATH_DEFAULT_IN and FILE_PATH_DEFAULT_SD are filled only
 * by the background job, so they hold null until it finishes, and either may stay null afterwards.
 */
package com.ixmeno.screenrecorder;

import android.content.SharedPreferences;
import android.os.Environment;

import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.screenrecorder.ui.PortalActivity;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Read by ACRA.init in onCreate: crash reports go out silently as JSON in an HTTP PUT to the form
 * URI.
 */
@ReportsCrashes(formUri = "http://crash-reports.example:5984/crash-db/_design/acra-storage/_update/report",
				reportType = HttpSender.Type.JSON,
				formKey = "",
				httpMethod = HttpSender.Method.PUT,
				formUriBasicAuthLogin = "reporter",
				formUriBasicAuthPassword = "PASSWORD_PLACEHOLDER",
				mode = ReportingInteractionMode.SILENT
		)

public class CaptureApplication extends ProtoApplication
{

	public static String FILE_PATH;
	public static String FILE_PATH_DEFAULT_IN;
	public static String FILE_PATH_DEFAULT_SD;
	public static boolean REC_MIC;
	public static int START_TIMER;

	@Override
	public void onCreate()
	{
		super.onCreate();
		ACRA.init(this);

		SharedPreferences oPrefs = getSharedPreferences("capture", MODE_PRIVATE);
		// Defaults apply on first start: a timer value of 5, an empty path and the microphone off.
		START_TIMER = oPrefs.getInt("timer", 5);
		FILE_PATH = oPrefs.getString("path", "");
		REC_MIC = oPrefs.getBoolean("mic", false);
		ExchangeCommander.execute(new Runnable() 
		{
			public void run() 
			{
				// The candidate internal folder uses the user handle's hash code as the directory
				// number under /storage/emulated/.
				int nUserHash = android.os.Process.myUserHandle().hashCode();
				String sPathEmulated = "/storage/emulated/" + nUserHash + "/"; 
				String sPathSDCard = "/storage/sdcard0/";
				boolean bEmulatedExists = new File(sPathEmulated).exists();
				boolean bSDCardExists = new File(sPathSDCard).exists();
				//при неудаче поиск по хранилищам
				if (!bSDCardExists)
				{
					// Without /storage/sdcard0/, a removable primary external storage is taken as
					// the card, using its root directory.
					bSDCardExists = Environment.isExternalStorageRemovable();
					if (!bSDCardExists)	//еще - найти по фактору объема карты памяти
					{
						// Otherwise the first folder under /storage/ whose size is non-zero and
						// differs from the /data/ partition size is taken as the card; e.g. sizes
						// 0, equal to /data/, then a different value pick the third folder.
						long nTotalDeviceSpace = new File("/data/").getTotalSpace();
						// The listing is null where /storage/ can't be read; the last resort below
						// decides then.
						File[] aStorage = new File("/storage/").listFiles();
						for (File oDir : aStorage != null ? aStorage : new File[0])
						{
							if (oDir.getTotalSpace() != 0 && oDir.getTotalSpace() != nTotalDeviceSpace)
							{
								sPathSDCard = oDir.getPath() + "/";
								bSDCardExists = true;
								break;
							} //if
						} //for
					}
					else
					{
						sPathSDCard = Environment.getExternalStorageDirectory().getPath() + "/"; 
					} //else
				} //if
				
				if (bEmulatedExists)
					FILE_PATH_DEFAULT_IN = sPathEmulated + "Recorder Captures/";
				if (bSDCardExists)
				{
					if (bEmulatedExists)
					{
						// With both present, the card counts as a copy of the internal folder when
						// the listings have the same non-zero length and the same first and last
						// names, e.g. [Alarms, DCIM, Music] on both; only otherwise is the card
						// path kept, and an unreadable card listing also leaves it unset.
						File[] aListSDFiles = new File(sPathSDCard).listFiles();
						File[] aListEmulated = new File(sPathEmulated).listFiles();
						if (aListSDFiles != null)
						{
							if (
									aListEmulated == null
									|| aListSDFiles.length != aListEmulated.length 
									|| aListSDFiles.length <= 0
									|| !aListSDFiles[0].getName().equals(aListEmulated[0].getName())
									|| !aListSDFiles[aListSDFiles.length - 1].getName().equals(aListEmulated[aListSDFiles.length - 1].getName())
								)
							FILE_PATH_DEFAULT_SD = sPathSDCard + "Recorder Captures/";
						} //if
					}
					else
						FILE_PATH_DEFAULT_SD = sPathSDCard + "Recorder Captures/";
				} //if
				// When neither candidate was found, the primary external storage root goes to the
				// internal default if its path contains "emulated", else to the card default.
				if (bEmulatedExists || bSDCardExists)
					return;
				else
				{
					String sPath = Environment.getExternalStorageDirectory().getPath() + "/";
					if (sPath.contains("emulated"))
						FILE_PATH_DEFAULT_IN = sPath + "Recorder Captures/";
					else
						FILE_PATH_DEFAULT_SD = sPath + "Recorder Captures/";
				}
			} //run
		} , 0);
	} //onCreate
	
	
	/* (non-Javadoc)
	 * @see com.ixmeno.lib.exchange.ProtoApplication#getGA_ID()
	 */
	@Override
	protected String getGA_ID()
	{
		return "UA-00000000-0";
	}

	/* (non-Javadoc)
	 * @see com.ixmeno.lib.exchange.ProtoApplication#getTJ_ID()
	 */
	@Override
	protected String getTJ_ID()
	{
		return null;
	} //getTJ_ID
	
	@Override
	protected String getTJ_KEY()
	{
		return null;
	} //getTJ_KEY

	@Override
	protected String getAD_PACK()
	{
		return null;
	} //getAD_PACK

	@Override
	protected String getEDIT()
	{
		return null;
	} //getEDIT


	@Override
	protected boolean getIfGCMEnabled()
	{
		return true;
	} //getIfGCMEnabled

	@Override
	public int getNotificationIcon()
	{
		return 0;
	} //getNotificationIcon
	
	/* (non-Javadoc)
	 * @see com.ixmeno.lib.exchange.ProtoApplication#getPortalClass()
	 */
	@Override
	protected Class<?> getPortalClass()
	{
		return PortalActivity.class;
	} //getPortalClass
	
	
	public static void setInternalPath()
	{
		// Copies the default, which is null before the startup search sets it, and saves it as
		// "path" for the next onCreate.
		FILE_PATH = FILE_PATH_DEFAULT_IN;
		getContext().getSharedPreferences("capture", MODE_PRIVATE).edit().putString("path", FILE_PATH).apply();
	} //setInternalPath
	
	public static void setExternalPath()
	{
		FILE_PATH = FILE_PATH_DEFAULT_SD;
		getContext().getSharedPreferences("capture", MODE_PRIVATE).edit().putString("path", FILE_PATH).apply();
	} //setExternalPath

	/** проверить - используется ли внешнее хранилище в текущий момент
	 */
	public static boolean isExternalPath()
	{
		// While FILE_PATH_DEFAULT_SD is null this returns false, since equals(null) is false.
		return FILE_PATH.equals(FILE_PATH_DEFAULT_SD);
	} //isExternalPath

	public static void setMic(boolean bRecord)
	{
		REC_MIC = bRecord;
		getContext().getSharedPreferences("capture", MODE_PRIVATE).edit().putBoolean("mic", REC_MIC).apply();
	} //setMic

} //class CaptureApplication
