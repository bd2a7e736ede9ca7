package com.ixmeno.lib.exchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.SERVERS;

import java.util.ArrayList;

/** настройки для обмена - код пользователя и пр. */
public class SettingsExchange
{	
	public static String LOG_TAG = ""; //тэг лога для данного приложения - фактически имя пакета
	public static String TJ_ID;
	public static String TJ_KEY;
	public static String GA_ID;
	public static String AD_PACK;
	
	public static int nIconRes;
	public static String UID = "";
	public static boolean toLog = false;
	public static String IDENT_PLATFORM = "";
	public static String IDENT_APP = "";
	public static String IDENT_EDITION = "";
	public static String VENDOR = "";
	public static long nInstallTS = -1;
	private static boolean bExtPingMode = false;
	
	public static Class<?> oPortalClass = null;	//класс portal активити приложения
	
	public static SERVERS eMainUserServer = SERVERS.SRV_COMMON;	//основной сервер для пользователя
	/** прочитать настройки, чтобы была инициализирована обмены
	 * @throws IdentException при неудачном определении приложения
	 */
	public static void init(Context oContext) throws IdentException
	{
		// An empty IDENT_APP marks "not yet initialised". After one successful run, later calls do
		// nothing.
		if (TextUtils.isEmpty(SettingsExchange.IDENT_APP))
		{
			toLog = (oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			LOG_TAG = oContext.getPackageName();
			IDENT_PLATFORM = IxmenoApplications.getPlatform();
			IDENT_APP = IxmenoApplications.getIdentApp(LOG_TAG);
			VENDOR = IxmenoApplications.getVendorApp(LOG_TAG);
			// Thrown after LOG_TAG, IDENT_PLATFORM and VENDOR are already assigned. IDENT_APP
			// stays empty, so the next call repeats the whole block.
			if (TextUtils.isEmpty(IDENT_APP))
				throw new IdentException("Unknown application");
			SharedPreferences oPrefs = oContext.getSharedPreferences("common", Context.MODE_PRIVATE);
			nInstallTS = oPrefs.getLong("installed", -1);
			SettingsExchange.bExtPingMode = oPrefs.getBoolean("ext_ping", false);
			// Resumes extended pinging after a restart if the mode was saved as on.
			if (SettingsExchange.bExtPingMode)
				startExtendedPinger();
		}
	}
	

	public static boolean hasTapjoy()
	{
		return !TextUtils.isEmpty(TJ_ID) && !TextUtils.isEmpty(TJ_KEY);
	}
	
	/** имеется ли Google Analytics ключ */
	public static boolean hasGA()
	{
		return !TextUtils.isEmpty(GA_ID);
	}
	
	/** установить время установки */
	public static void setInstallTS(long nTs)
	{
		nInstallTS = nTs;
		// Needs ProtoBaseApplication's context, which is set only in the main process.
		ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("installed", nTs).commit();
	}
	
	/** определить когорту, к которой относится текущий пользователь */
	public static String getUserCohort()
	{
		String sRes = "unknown";
		// Zero, negative and the unset default of -1 all give "unknown".
		if (nInstallTS > 0)
		{
			long nLong = Dates.getTimeNow() - nInstallTS;
			// Thresholds are 365, 180, 90, 60, 30, 14, 7, 3, 2 and 1 days in ms. For example, 10
			// days is 864000000 ms: it is at least 604800000 (7 d) but under 1209600000 (14 d), so
			// the result is "week1".
			if (nLong >= 31536000000L) sRes= "year";
			else if (nLong >= 15552000000L) sRes= "month6";
			else if (nLong >= 7776000000L) sRes= "month3";
			else if (nLong >= 5184000000L) sRes= "month2";
			else if (nLong >= 2592000000L) sRes= "month1";
			else if (nLong >= 1209600000L) sRes= "week2";
			else if (nLong >= 604800000L) sRes= "week1";
			else if (nLong >= 259200000L) sRes= "day3";
			else if (nLong >= 172800000L) sRes= "day2";
			else if (nLong >= 86400000L) sRes= "day1";
			else sRes = "day0";
		}
		return sRes;
	}
	
	/** находимся ли мы в расширенном режиме пингов */
	public static boolean getExtentedPingMode()
	{
		return bExtPingMode;
	}
	
	/** начать пинги чаще, чем принцип последнего коннекта; пинги останавливаются через сутки после установки приложения */
	public static void startExtendedPinger()
	{
		// Active only within 24 h after the stored install time. An unset install time of -1
		// always fails this check. Once the window passes, the saved flag is cleared and the chain
		// of self-rescheduling stops.
		if (nInstallTS > Dates.getTimeNow() - 86400000L)
		{
			if (!bExtPingMode)
			{
				bExtPingMode = true;
				ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
			}
			// The delay shrinks the interval near install time, so early pings are denser.
			long nTiming = getPingTiming();
			ExchangeCommander.execute(new Runnable()
			{
				@Override
				public void run()
				{
					ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, PacketsCommon.preparePacket());
					// Rescheduling from inside the task keeps exactly one pending ping per chain.
					// Each run re-checks the 24 h window first.
					startExtendedPinger();
				}
			}, nTiming);
		}
		else if (bExtPingMode)
		{
			bExtPingMode = false;
			ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
		}
	}
	
	/** определить тайминг пингов */
	private static long getPingTiming()
	{
		long nPastFromInstall = Dates.getTimeNow() - nInstallTS;
		// In the first 5 min after install it pings every 1 min, up to 1 h every 5 min, then every
		// hour. For example, 20 min after install this gives 300000 ms.
		return	(nPastFromInstall> 3600000L)?(3600000L):((nPastFromInstall> 300000L)?(300000L):(60000L));
	}
	
	/** список приложений */
	private static class IxmenoApplications
	{
		/** идентификатор продукта по имени пакета */
		protected static String getIdentApp(String sPackageName)
		{
			String sRes = "";
			ArrayList<Pair<String, String>> aList = getList();
			try
			{
				// The first suffix in list order that the package name ends with wins. If nothing
				// matches, the result is "", which makes init throw "Unknown application".
				for (Pair<String, String> oPair: aList)
					if (sPackageName.endsWith(oPair.first))
					{
						sRes = oPair.second;
						break;
					}
			}
			catch (Exception e)
			{
			}

			return sRes;
		}
		
		/** получить список приложений */
		private static ArrayList<Pair<String, String>> getList()
		{
			// The list is rebuilt on each call, and several suffixes share one identifier.
			ArrayList<Pair<String, String>> aRes = new ArrayList<Pair<String,String>>();
			aRes.add(new Pair<String, String>(".apps", "apps"));
			aRes.add(new Pair<String, String>(".daynew", "day-new"));
			aRes.add(new Pair<String, String>(".day", "day"));
			aRes.add(new Pair<String, String>(".portal", "portal"));
			aRes.add(new Pair<String, String>(".wifilight", "wifilight"));
			aRes.add(new Pair<String, String>(".wifil", "wifi"));
			aRes.add(new Pair<String, String>(".wifis", "wifi"));
			aRes.add(new Pair<String, String>(".wifipassgen", "passgen"));
			aRes.add(new Pair<String, String>(".wifispot", "wifispot"));
			aRes.add(new Pair<String, String>(".browser", "browser"));
			aRes.add(new Pair<String, String>(".trading.lists", "trlist"));
			aRes.add(new Pair<String, String>(".flashlight", "flashlight"));
			aRes.add(new Pair<String, String>(".news", "news"));
			aRes.add(new Pair<String, String>(".wifilist", "wifilist"));
			aRes.add(new Pair<String, String>(".trafmeter", "trafmeter"));
			aRes.add(new Pair<String, String>(".wifimaps", "wifimaps"));
			aRes.add(new Pair<String, String>(".applocker", "applocker"));
			aRes.add(new Pair<String, String>(".reminder", "reminder"));
			aRes.add(new Pair<String, String>(".appstore", "appstore"));
			aRes.add(new Pair<String, String>(".advmoder", "advmoder"));
			aRes.add(new Pair<String, String>(".customers", "shopper"));
			aRes.add(new Pair<String, String>(".checkin", "wifilogin"));
			aRes.add(new Pair<String, String>(".shopper", "shopper"));
			aRes.add(new Pair<String, String>(".wifimap", "wifimaps"));
			aRes.add(new Pair<String, String>(".mainmarket", "market"));
			aRes.add(new Pair<String, String>(".mainmarket.id", "market-id"));
			aRes.add(new Pair<String, String>(".wmpartner", "wmpartner"));
			aRes.add(new Pair<String, String>(".citywifi.moscow", "citywifi-mow"));
			aRes.add(new Pair<String, String>(".citywifi.seoul", "citywifi-icn"));
			aRes.add(new Pair<String, String>(".citywifi.seoulnew", "citywifi-icn-new"));
			aRes.add(new Pair<String, String>(".citywifi.mexico", "citywifi-mex"));
			aRes.add(new Pair<String, String>(".citywifi.hanoi", "citywifi-han"));
			aRes.add(new Pair<String, String>(".citywifi.piter", "citywifi-led"));
			aRes.add(new Pair<String, String>(".citywifi.tokio", "citywifi-tyo"));
			aRes.add(new Pair<String, String>(".citywifi.jakarta", "citywifi-jkt"));
			aRes.add(new Pair<String, String>(".citywifi.newyork", "citywifi-nyc"));
			aRes.add(new Pair<String, String>(".citywifi.losangeles", "citywifi-lax"));
			aRes.add(new Pair<String, String>(".citywifi.chicago", "citywifi-chi"));
			aRes.add(new Pair<String, String>(".citywifi.houston", "citywifi-hou"));
			aRes.add(new Pair<String, String>(".citywifi.philadelphia", "citywifi-phl"));
			aRes.add(new Pair<String, String>(".citywifi.phoenix", "citywifi-phx"));
			aRes.add(new Pair<String, String>(".citywifi.paris", "citywifi-par"));
			aRes.add(new Pair<String, String>(".citywifi.london", "citywifi-lon"));
			aRes.add(new Pair<String, String>(".citywifi.minsk", "citywifi-mhp"));
			aRes.add(new Pair<String, String>(".citywifi.berlin", "citywifi-ber"));
			aRes.add(new Pair<String, String>(".citywifi.rome", "citywifi-rom"));
			aRes.add(new Pair<String, String>(".citywifi.taipei", "citywifi-tpe"));
			aRes.add(new Pair<String, String>(".citywifi.bangkok", "citywifi-bkk"));
			aRes.add(new Pair<String, String>(".test", "test"));
			aRes.add(new Pair<String, String>(".launcher", "launcher"));
			aRes.add(new Pair<String, String>(".pilgrim", "pilgrim"));
			aRes.add(new Pair<String, String>(".contacts_n", "contacts"));
			aRes.add(new Pair<String, String>(".contacts", "contacts"));
			aRes.add(new Pair<String, String>(".pokemongomanager", "pokeman"));
			aRes.add(new Pair<String, String>(".screenrecorder", "scr-rec"));
			return aRes; 
		}
		
		/** вендор приложения */
		public static String getVendorApp(String sPackName)
		{
			// A VENDOR already set is kept. Otherwise a package name containing ".wada." gives
			// "wada", and anything else gives "ixmeno".
			return !TextUtils.isEmpty(VENDOR)?VENDOR:(sPackName.contains(".wada.")?"wada":"ixmeno");
		}
		
		/** платформа андроид или амазон */
		public static String getPlatform()
		{
			String s = "android";
			try
			{
				// Reports "amazon" only if this class can be loaded. Any failure leaves "android".
				Class.forName("com.amazon.geo.maps.MapView");
				s = "amazon";
			}
			catch (Exception e)
			{
			}
			return s;
		}
	}


}
