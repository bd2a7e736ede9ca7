package com.ixmeno.lib.exchange.updating.scheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import c.b.a.a.k.UpdateScheduler;

import com.ixmeno.lib.exchange.common.AsyncRunner;
import com.ixmeno.lib.exchange.common.Logger;

public class UpdaterJobService extends JobService {

    private void runUpdate(JobParameters params) {
        if (!UpdateScheduler.isUpdateAllowed(getApplicationContext())){
            Logger.info("updates restricted");
            jobFinished(params, false);
            return;
        }

        UpdateScheduler.performUpdate(getApplicationContext());
        // The next run is already scheduled in onStartJob, so no backoff retry is asked for.
        jobFinished(params, false);

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.info("onStartJob");
        // The update runs in the background, so the job is still in progress
        AsyncRunner.execute(() -> runUpdate(params));
        // Runs as soon as the background task is queued, not after the update finishes.
        UpdateScheduler.scheduleNext(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info("onStopJob");
        // Returning true asks the system to retry the interrupted job.
        return true;
    }
}
