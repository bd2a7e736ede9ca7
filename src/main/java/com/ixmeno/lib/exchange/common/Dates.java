package com.ixmeno.lib.exchange.common;

import java.util.Calendar;

/** работа со временем */
public class Dates
{
	/** текущее время в мс */
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}
	
	/** начало (локальная полночь) суток, в которые попадает nTs */
	public static long dayStart(long nTs)
	{
		Calendar oCal = Calendar.getInstance();
		oCal.setTimeInMillis(nTs);
		oCal.set(Calendar.HOUR_OF_DAY, 0);
		oCal.set(Calendar.MINUTE, 0);
		oCal.set(Calendar.SECOND, 0);
		oCal.set(Calendar.MILLISECOND, 0);
		return oCal.getTimeInMillis();
	}
}
