/*
 * Runs Runnables on a shared scheduled thread pool sized to the processor count, created on first
 * use. Each execute records the time and schedules a check six minutes later. If no task was
 * submitted in the last five minutes, the check shuts the pool down and drops it, so the next
 * execute builds a new one.
 */
package com.ixmeno.screenrecorder.utils;

import com.ixmeno.lib.exchange.common.Dates;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UICommander {

    private static ScheduledExecutorService oExecutor = null;
    
    private static long nLast = 0;
    
    // останавливает пул, если задач не было больше 5 минут
    private static Runnable oKillTask = new Runnable() {
        @Override
        public void run() {
            // Locks the same class monitor as execute, so the pool is not dropped while a submit
            // is using it.
            synchronized (UICommander.class) {
                if(nLast < Dates.getTimeNow() - 5 * 60000){
                    oExecutor.shutdown();
                    oExecutor = null;
                }
            }
        }
    };
    
    public static synchronized void execute(Runnable oRunnable){
        if (oRunnable != null){
            if (oExecutor == null){
                oExecutor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
            }
            oExecutor.submit(oRunnable);
            nLast = Dates.getTimeNow();
            oExecutor.schedule(oKillTask, 6 * 60000, TimeUnit.MILLISECONDS);
            
        }
    }
    
}
