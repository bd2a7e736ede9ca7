/*
 * A started service that records the screen, controlled only through start intents. An "act" extra
 * of "stop" ends recording; any other request starts one, either at once or after a
 * CountDownOverlay of "countdown" seconds. The recording itself is done by RecordSession, created
 * here and observed through its listener. On start, the service broadcasts ACTION_START_STOP with
 * "act" set to "start" through LocalBroadcastManager and moves into the foreground with a
 * notification whose tap sends a stop intent. On finish, it broadcasts "stop" with the file name
 * and posts a notification with a thumbnail and duration. The static fields isWorking and
 * oRecordSession carry state that other classes read through static members such as
 * getRecordDuration.
 */
package com.ixmeno.screenrecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.model.FileInfo;
import com.ixmeno.screenrecorder.ui.PortalActivity;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.screenrecorder.utils.Intents;
import com.ixmeno.screenrecorder.utils.UICommander;

/**
 * Сервис записи видео с экрана.
 */

public class RecordService extends Service {

    private static final String TAG = "RecordService";

    /**
     * True from a start request until the session finishes, the countdown is cancelled, or
     * starting fails.
     */
    public static volatile boolean isWorking = false;
    public static volatile int nMediaRes;
    public static volatile Intent oMediaIntent = null;
    /**
     * Used only for the foreground notification. The finished notification uses the file name's
     * hash instead, so stopForeground does not remove it.
     */
    private static final int NOTIFICATION_ID = 35421;

    /**
     * Static so getRecordDuration can read it without a service instance. A non-null value lets
     * startRecord reuse a session prepared during the countdown.
     */
    private static RecordSession oRecordSession;
    private CountDownOverlay oCountDownOverlay;

    public RecordService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so intents are the only way to control the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "starting service");
        // The system restarts a sticky service with a null intent, and nothing is done then.
        if (intent != null) {
            // Only an explicit "stop" stops; a missing "act" counts as a start request.
            if (intent == null || !intent.hasExtra("act") || !intent.getStringExtra("act").equals("stop")) {
                isWorking = true;
                int nCountDown = 0;
                if (intent != null && intent.hasExtra("countdown")) {
                    nCountDown = intent.getIntExtra("countdown", 0);
                }
                // A missing or zero countdown starts recording at once.
                if(nCountDown > 0) {
                    showCountDown(nCountDown);
                } else {
                    startRecord();
                }
            } else {
                stopRecord();
            }
        }

        return START_STICKY;
    }

    private void showCountDown(int nCountDown) {
        oCountDownOverlay = new CountDownOverlay(nCountDown, this, new CountDownOverlay.CountDownListener() {
            @Override
            public void onValue(int nValue) {
                Log.d(TAG, "Countdown value: " + nValue);
                // Value 1 comes one second before onFinish, so the session is built early and
                // startRecord finds it already made.
                if(nValue == 1) {
                    initRecorder();
                }
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "Countdown finished");
                startRecord();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Cancelled");
                // Only the flag is cleared here; stopRecord, which called cancel, already cleared
                // the session and stopped the service.
                isWorking = false;
            }
        });
        oCountDownOverlay.show();
    }

    private void initRecorder() {
        oRecordSession = new RecordSession(this, new RecordSession.RecordListener() {
            // Kept in the listener so onFinish hides the same watermark that onStart showed.
            public WatermarkOverlay oWatermark; 

            @Override
            public void onStart() {
                Log.d(TAG, "RecordSession started.");
                // Math.random picks on each start whether a watermark overlay is shown, about half
                // the time.
                if(Math.random()>0.5)
                    oWatermark = new WatermarkOverlay(getApplicationContext()).show();
                Intent oIntent = new Intent(Intents.ACTION_START_STOP);
                oIntent.putExtra("act", "start");
                LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(oIntent);
                showNotificationRecording();
            }

            @Override
            public void onFinish(String sFileName) {
                Log.d(TAG, "RecordSession finished.");
                if(oWatermark != null) oWatermark.hide();
                Intent oIntent = new Intent(Intents.ACTION_START_STOP);
                oIntent.putExtra("act", "stop");
                oIntent.putExtra("filename", sFileName);
                LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(oIntent);
                isWorking = false;
                showNotificationRecorded(sFileName);
            }
        });
    }

    private void showNotificationRecorded(final String sFileName) {
        // Run through UICommander because getPreview and getDuration block while reading the file.
        UICommander.execute(new Runnable() {
            @Override
            public void run() {
                FileInfo oFileInfo = new FileInfo(sFileName);
                Bitmap oBmp = oFileInfo.getPreview();
                long nDur = oFileInfo.getDuration();
                Context context = getApplicationContext();
                String title = context.getString(R.string.notification_recorded_title);
                // Minutes and seconds come from the millisecond duration: 125000 gives 2 and 5.
                String subtitle = context.getString(R.string.notification_recorded_subtitle,
                        oFileInfo.getName(), nDur / 60000, nDur / 1000 % 60);

                Intent oIntent = new Intent(getApplicationContext(), PortalActivity.class);
                oIntent.putExtra("filename", sFileName);
                // The request code is the notification's own, so each recording's PendingIntent keeps
                // its filename extra.
                PendingIntent oPI = PendingIntent.getActivity(getApplicationContext(), sFileName.hashCode(), oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentIntent(oPI)
                        .setContentTitle(title)
                        .setContentText(subtitle)
                        .setSmallIcon(R.drawable.ic_videocam_24dp)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true).setStyle(new Notification.BigPictureStyle()
                            .bigPicture(oBmp).setSummaryText(subtitle));
                NotificationManager oMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Using the file name's hash as the id means a recording with the same name
                // replaces its old notification, while other names add new ones.
                oMan.notify(sFileName.hashCode(), builder.build());

                // For 125000 ms the label is "record_length_02_05" and the value is 125 whole
                // seconds.
                EventCollector.createGAEvent("records", "created_record",
                        String.format("record_length_%02d_%02d", nDur / 60000, nDur / 1000 % 60), nDur / 1000L);
            }
        });
    }

    private void showNotificationRecording() {
        Context context = getApplicationContext();
        String title = context.getString(R.string.notification_recording_title);
        String subtitle = context.getString(R.string.notification_recording_subtitle);

        // Tapping the recording notification sends "act"="stop" back through onStartCommand to
        // stopRecord.
        Intent oIntent = new Intent(getApplicationContext(), RecordService.class);
        oIntent.putExtra("act", "stop");
        // The fixed request code 1 with FLAG_UPDATE_CURRENT means one PendingIntent is reused for
        // every recording.
        PendingIntent oPI = PendingIntent.getService(getApplicationContext(),
                1, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(oPI)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(R.drawable.ic_videocam_24dp)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX);

        Notification notification = builder.build();
        Log.d(TAG, "Moving service into the foreground with recording notification.");
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startRecord() {
        // This broadcast carries no "act" extra, unlike the ones sent from the session listener.
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(new Intent(Intents.ACTION_START_STOP));
        // The session is null when no countdown ran or after a stop, and it is built here then.
        if(oRecordSession == null) {
            initRecorder();
        }
        try {
            oRecordSession.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            EventCollector.createGAEvent("errors", "start_record", "can't_record: " + e.getMessage(), 1L);
            Toast.makeText(getApplicationContext(), R.string.error_recording, Toast.LENGTH_LONG).show();
            // The flag is cleared before stopRecord, which releases the session and stops the
            // service.
            isWorking = false;
            stopRecord();
        }
    }

    /**
     * The intents built here and in stopRecord(Context) carry the extras that onStartCommand
     * reads.
     */
    public static void startRecordWithCountdown(Context oContext, int nCountDown) {
        Intent oIntent = new Intent(oContext, RecordService.class);
        oIntent.putExtra("act", "start");
        oIntent.putExtra("countdown", nCountDown);
        oContext.startService(oIntent);
    }

    public static void stopRecord(Context oContext) {
        Intent oIntent = new Intent(oContext, RecordService.class);
        oIntent.putExtra("act", "stop");
        oContext.startService(oIntent);
    }

    private void stopRecord() {
        // A session made at the countdown's last second has not started yet: the countdown is
        // cancelled then.
        if (oRecordSession != null && oRecordSession.nStartedTS > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // stopForeground(int) exists only from N on. On older versions the foreground
                // notification goes when stopSelf ends the service.
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            oRecordSession.stopRecord(0);
        } else if(oCountDownOverlay != null) {
            oCountDownOverlay.cancel();
        }
        // Cleared on every stop so the next start builds a new session.
        oRecordSession = null;
        stopSelf();
        System.gc();
        // This final broadcast also has no "act" extra.
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(new Intent(Intents.ACTION_START_STOP));
    }
    /**
     * возвращает длительность текущей записи
     */
    public static long getRecordDuration()
    {
        // Returns 0 when no session exists or it has not started yet.
        return oRecordSession!=null&&oRecordSession.nStartedTS>0?Dates.getTimeNow() - oRecordSession.nStartedTS:0;
    }
}
