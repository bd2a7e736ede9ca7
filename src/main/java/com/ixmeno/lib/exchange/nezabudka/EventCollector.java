/*
 * Sends analytics hits to Google Analytics through one lazily created tracker shared by all the
 * static methods. Event, screen and purchase senders first call checkTracker, which builds the
 * tracker only once a tracking id is configured; until then the tracker stays null and those hits
 * are dropped. Activity start and stop go to the GoogleAnalytics instance directly, and
 * tryToSendGA flushes queued hits.
 */
package com.ixmeno.lib.exchange.nezabudka;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.ixmeno.lib.exchange.R;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Log;

import java.util.HashMap;
import java.util.Map;

public class EventCollector extends EventCollectorBase
{
	private static Tracker oGTracker;
	
	/**
	 * если гугл-трекер ещё не создан - создать.
	 */
	private static void checkTracker()
	{
		// Retried on every call while the tracking id is empty, so a tracker appears once
		// SettingsExchange.GA_ID is set.
		if (oGTracker == null && !TextUtils.isEmpty(SettingsExchange.GA_ID))
		{
			// Queued hits go out every 120 seconds unless tryToSendGA forces them earlier.
			GoogleAnalytics.getInstance(oContext).setLocalDispatchPeriod(120);
			if (SettingsExchange.toLog)
			{
				GoogleAnalytics.getInstance(oContext).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			}
			oGTracker = GoogleAnalytics.getInstance(oContext).newTracker(SettingsExchange.GA_ID);
			// A non-empty ga_name_over string replaces the app name reported on hits.
			if (!TextUtils.isEmpty(oContext.getString(R.string.ga_name_over)))
			{
				oGTracker.setAppName(oContext.getString(R.string.ga_name_over));
			} //if
		} //if
	} //checkTracker
	
	
	private static HashMap<String, String> aParams;
	private static boolean bParamsChanged = false;
	
	/**
	 * добавить общий параметр
	 * @param sKey
	 * @param sValue
	 */
	public static void addParam(String sKey, String sValue)
	{
		if (aParams == null)
			aParams = new HashMap<String, String>();
		// A null value removes the key instead of storing null; either way the change flag is
		// raised.
		if (sValue != null)
			aParams.put(sKey, sValue);
		else
			aParams.remove(sKey);
		bParamsChanged = true;
	}	//addParam
	
	/**
	 * отправить событие в гугл аналитику
	 * @param sEventCategory
	 * @param sEventAction
	 * @param sEventLabel
	 * @param nVal
	 */
	public static void createGAEvent(String sEventCategory, String sEventAction,
			String sEventLabel, Long nVal)
	{
		try
		{
			if (checkInstanceOk())
			{
				checkTracker();
				if (oGTracker != null)
				{
					// A null nVal is printed as "null" by %d and, below, leaves the event without
					// a value.
					Log.i("GA event: " + String.format("%s - %s - %s - %d", sEventCategory,
						sEventAction, sEventLabel, nVal));
					HitBuilders.EventBuilder oEvent = new HitBuilders.EventBuilder()
										.setCategory(sEventCategory)
										.setAction(sEventAction)
										.setLabel(sEventLabel);
					if (nVal != null)
						oEvent.setValue(nVal);
					oGTracker.send(oEvent.build());
				} //if
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} //catch
	} //createGAEvent


	public static void createGAEvent(Activity oAct, String activityId, String fragmentId)
	{
		try
		{
			checkTracker();
			if (oGTracker != null)
			{
				// Screen name is built as /activityId/fragmentId, e.g. "main" and "list" give
				// "/main/list"; it stays set on the tracker for later hits.
				oGTracker.setScreenName("/" + activityId + "/" + fragmentId);
				oGTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} //if
		} catch (Exception e)
		{
			e.printStackTrace();
		} //catch
	} //createGAEvent
	

	public static void createGAEventSendPurchase(Activity oAct, Map<String, String> paramsTransaction, Map<String, String> paramsItem)
	{
		checkTracker();
		if (oGTracker != null)
		{

			// The transaction hit goes first, then the item hit; unlike the other senders,
			// exceptions here are not caught.
			oGTracker.send(new HitBuilders.TransactionBuilder()
					.setAll(paramsTransaction)
					.build());

			oGTracker.send(new HitBuilders.ItemBuilder()
					.setAll(paramsItem)
					.build());
		} //if
	} //createGAEventSendPurchase
	
	
	/**
	 * отправить событие в гугл аналитику о запуске активити
	 * @param oAct
	 */
	public static void createGAEventActivityStart(Activity oAct)
	{
		if (checkInstanceOk())
		{
			GoogleAnalytics.getInstance(oContext).reportActivityStart(oAct);
			Log.i("GA activity start: " + oAct.getLocalClassName());
		}
	} //createGAEventActivityStart

	/**
	 * отправить событие в гугл аналитику об остановке активити
	 * @param oAct
	 */
	public static void createGAEventActivityStop(Activity oAct)
	{
		if (checkInstanceOk())
		{
			GoogleAnalytics.getInstance(oContext).reportActivityStop(oAct);
			Log.i("GA activity stop: " + oAct.getLocalClassName());
		} //if
	} //createGAEventActivityStop

	public static void tryToSendGA() {
		// Pushes queued hits now rather than waiting for the dispatch period.
		GoogleAnalytics.getInstance(oContext).dispatchLocalHits();
	}

}
