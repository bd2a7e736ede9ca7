package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.base.common.Passport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** выполнение задач обмена в фоне, по очереди в одном потоке */
public class ExchangeCommander
{
	public static Passport oPassport = null;
	
	private static ScheduledExecutorService oExecutor = null;
	
	/** выполнить задачу в фоне через nDelayMs мс */
	public static synchronized void execute(Runnable oRunnable, long nDelayMs)
	{
		if (oExecutor == null)
			oExecutor = Executors.newSingleThreadScheduledExecutor();
		oExecutor.schedule(oRunnable, nDelayMs, TimeUnit.MILLISECONDS);
	}
}
