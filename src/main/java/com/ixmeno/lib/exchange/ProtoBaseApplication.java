package com.ixmeno.lib.exchange;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.cache.Cache;

/** Прототип базового класса приложения, от которого могут наследовать все остальные приложения
 * Настройки задаются реализацией абстрактных методов ниже
 */
public abstract class ProtoBaseApplication extends Application
{
    public static final String FIELD_ACTION_ID = "act_pend_id";
    public static final String FIELD_ACTION_LINK = "act_pend_link";
    public static final String FIELD_ACTION_AD1 = "act_pend_ad1";
    public static final String FIELD_ACTION_AD2 = "act_pend_ad2";
    
    private static Context oContext;
    private static Cache oCache;

    private Boolean bIsMainProcess = null;    
    
    /** Получить код версии приложения */
    protected abstract String getEDIT();
    
    /** Получить ключ GA */
    protected abstract String getGA_ID();
    
    /** Получить 1-й ключ TJ */
    protected abstract String getTJ_ID();
    
    /** Получить 2-й ключ TJ */
    protected abstract String getTJ_KEY();
    
    /** Получить имя рекламного пакета */
    protected abstract String getAD_PACK();
    
    /** Получить корневой класс портала */
    protected abstract Class<?> getPortalClass();
    
    /** get notification icon, 0 to use the application icon */
    public abstract int getNotificationIcon();
    
    /** whether GCM enabled */
    protected abstract boolean getIfGCMEnabled();

    /*  --- SERVICE INITIALIZATION ------------------------------------------  */
    private LocationListener oLocListener;
    
    @Override
    public void onCreate()
    {
        // Only the main process sets oContext and the shared settings. In other processes
        // getContext returns null, and getResString returns null.
        if (isMainProcess())
        {
            oContext = getApplicationContext();
            
            Log.checkInit(oContext);
            // An unknown package is only printed here. IDENT_APP stays empty, so a later
            // SettingsExchange.init tries again.
            try
            {
                SettingsExchange.init(oContext);
            }
            catch (IdentException e)
            {
                e.printStackTrace();
            }
            SettingsExchange.oPortalClass = getPortalClass();
            SettingsExchange.nIconRes = getNotificationIcon();
            if (SettingsExchange.nIconRes == 0)
            	SettingsExchange.nIconRes = oContext.getApplicationInfo().icon;
            
            SettingsExchange.UID = Passport.getUserID(oContext);
            EventCollectorBase.init(getApplicationContext());
        }
        super.onCreate();

        //слежение за местоположением
        if (isMainProcess()) initLocListener();
    }
    
    private void initLocListener()
    {
    	// The field guard means the listener is created and registered at most once per instance.
		// Any failure here is swallowed, which leaves the app running without location updates.
		try
		{
	    	if (this.oLocListener == null)
	    	{
	    		LocationManager oLocManager = (LocationManager)getSystemService(LOCATION_SERVICE);
				Location oLocGPS = null;
				Location oLocNet = null;
				// Each provider is read in its own try, so a failure on one, such as a disabled
				// provider or a missing permission, does not lose the other.
				try
				{
					oLocGPS = oLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				catch (Exception e)
				{
				}
				try
				{
					oLocNet = oLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				catch (Exception e)
				{
				}
				// When both fixes exist, the one with the later timestamp wins. On equal times the
				// network fix is used.
				if (oLocGPS != null || oLocNet != null)
				{
					if (oLocGPS == null) Passport.setLocation(oLocNet);
					else
						if (oLocNet == null) Passport.setLocation(oLocGPS);
						else
						{
							if ((oLocGPS.getTime() > oLocNet.getTime())) Passport.setLocation(oLocGPS);
								else Passport.setLocation(oLocNet);
						}
				}
				
				this.oLocListener = new LocationListener()
				{
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{}
					
					@Override
					public void onProviderEnabled(String provider)
					{}
					
					@Override
					public void onProviderDisabled(String provider)
					{}
					
					@Override
					public void onLocationChanged(Location oLocation)
					{
						Log.d("Loc: "+oLocation);
						Passport.setLocation(oLocation);
					}
				};
				// The passive provider only delivers fixes that other requesters obtain. Updates
				// come at most every 60 s and after at least 10 m of movement.
				oLocManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000L, 10.0F, this.oLocListener);
	    	}
		}
		catch (Exception e)
		{}
    }

    public static Context getContext()
    {
        return oContext;
    }

    public static String getResString(int nRes) {
    	try
    	{
	        // Returns null both when there is no context and when the resource lookup throws.
	        if (oContext != null)	return oContext.getString(nRes);
    	}
    	catch (Exception e)
    	{
    		
    	}
        return null;
    }
    
    /** получить настроенный кэш изображений **/
    public static final Cache getImageCache()
    {
    	// Created lazily on first use from the application context.
    	if (oCache == null) oCache = Cache.createCacheFiles(getContext());
    	return oCache;
    }
    
    /**
     * Returns whether this is the main process of the application
     *
     * @return true if main process, false otherwise
     */
    public boolean isMainProcess()
    {
        if (bIsMainProcess == null)
        {
            // Cached after the first call, so the process lookup runs once per instance.
            bIsMainProcess = getApplicationInfo().processName.equals(getCurrentProcessName());
        }
        return bIsMainProcess;
    }

    /**
     * Returns the name of the current process
     */
    private String getCurrentProcessName()
    {
        // Stays empty if no running process matches this pid, and isMainProcess then returns
        // false.
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
        {
            if (processInfo.pid == pid)
            {
                currentProcName = processInfo.processName;
                break;
            }
        }
        return currentProcName;
    }

}
