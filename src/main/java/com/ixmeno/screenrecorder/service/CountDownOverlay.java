/*
 * Shows a small window floating over other apps with a number that counts down once a second. The
 * user can drag it, and a listener hears each new value, the finish and any cancel. show builds
 * the window and schedules the first tick on one main-looper Handler, so the window always exists
 * before the first tick runs. decreaseCounter reposts itself every 1000 ms until the count reaches
 * 1, then closes the window and calls onFinish. If the window cannot be added, a toast appears and
 * the countdown still runs and notifies the listener, without touching the window. show must run
 * before cancel, because cancel uses the Handler that show creates.
 */
package com.ixmeno.screenrecorder.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Отсчёт с плавающей картинки
 */
public class CountDownOverlay {

    private static final String TAG = "CountDownOverlay";
    /**
     * Set when addView fails, so the ticks and closeWin leave the unattached window alone.
     */
    private volatile AtomicBoolean bIsFailedOverlay = new AtomicBoolean(false);
    private final Context oContext;
    /**
     * Seconds remaining. Starting at 3: the window shows 3, then onValue(2) after one second,
     * onValue(1) after two, and onFinish after three. Starting at 1, the first tick finishes with
     * no onValue.
     */
    private int nCountDown;
    private WindowManager oWM;
    private View oWindow;
    private final CountDownListener oListener;
    private Handler oHandler;
    private TextView oTvCounter;
    private Animation oCounterAnimation;
    /**
     * Cleared by cancel. A pending tick that sees false stops without rescheduling.
     */
    private boolean isWorking;

    public CountDownOverlay(int nCountDown, Context oContext, CountDownListener oListener) {
        this.oContext = oContext;
        this.nCountDown = nCountDown;
        this.oListener = oListener;
    }

    public void show() {
        // Each show makes a fresh Handler on the main looper, since window calls must run on the
        // UI thread.
        oHandler = new Handler(Looper.getMainLooper());
        oHandler.post(new Runnable() {
            @Override
            public void run() {
                bIsFailedOverlay.set(false);
                isWorking = true;
                // The WindowManager is kept across shows, but a new view is inflated every time.
                if (oWM == null) oWM = ((WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE));
                oWindow = LinearLayout.inflate(oContext, R.layout.view_countdown, null);

                // TYPE_PHONE draws above other apps and needs the overlay permission; without it
                // addView throws and the catch below handles it. FLAG_NOT_FOCUSABLE lets key input
                // reach the app underneath.
                final LayoutParams oLP = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        LayoutParams.TYPE_PHONE,
                        LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                oLP.gravity = Gravity.TOP | Gravity.RIGHT;
                // Offsets in pixels from the top-right corner, because of the gravity above.
                oLP.x = 20;
                oLP.y = 35;
                oLP.format = PixelFormat.TRANSLUCENT;
                oLP.windowAnimations = R.style.CountdownWindow;

                try {
                    oWM.addView(oWindow, oLP);
                } catch (Exception e) {
                    Toast.makeText(oContext, R.string.error_overlay, Toast.LENGTH_SHORT).show();
                    bIsFailedOverlay.set(true);
                    // Returning here leaves oTvCounter unset, which is why each tick checks
                    // bIsFailedOverlay before touching it.
                    return;
                }

                oWindow.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The start position and raw screen coordinates are recorded so
                                // each move is applied relative to the drag start. Raw coordinates
                                // do not shift as the window itself moves.
                                initialX = oLP.x;
                                initialY = oLP.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                // Returning true on DOWN is needed to keep receiving the MOVE
                                // events of the same gesture.
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Under RIGHT gravity x is the distance from the right edge, so
                                // dragging 30 px to the right lowers x by 30; under TOP gravity
                                // dragging down raises y.
                                oLP.x = initialX - (int) (event.getRawX() - initialTouchX);
                                oLP.y = initialY + (int) (event.getRawY() - initialTouchY);
                                oWM.updateViewLayout(oWindow, oLP);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                //скрыть значок микрофона, если запись звука выключена
                if (!CaptureApplication.REC_MIC) {
                    oWindow.findViewById(R.id.im_mic).setVisibility(View.GONE);
                }

                // The counter view and animation are looked up once and reused on every tick.
                oTvCounter = (TextView) oWindow.findViewById(R.id.tv_counter);
                oCounterAnimation = AnimationUtils.loadAnimation(oContext, R.anim.countdown);

                // The starting value shows at once; the ticks then show each lower value.
                oTvCounter.setText(String.valueOf(nCountDown));
                oTvCounter.startAnimation(oCounterAnimation);
            }
        });

        // This is queued behind the window-building runnable on the same Handler, so its first run
        // comes 1000 ms after the window exists.
        decreaseCounter();
    }

    private void decreaseCounter() {
        oHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isWorking) return;
                // On the last second the window closes first, then onFinish fires, without a
                // further onValue.
                if(nCountDown == 1){
                    closeWin();
                    if(oListener != null) oListener.onFinish();
                } else {
                    nCountDown--;
                    if (!bIsFailedOverlay.get()) {
                        oTvCounter.setText(String.valueOf(nCountDown));
                        oTvCounter.startAnimation(oCounterAnimation);
                    }
                    // The listener hears the value after it is displayed. RecordService uses the
                    // value 1 to prepare recording one second before onFinish.
                    if(oListener != null) oListener.onValue(nCountDown);
                    decreaseCounter();
                }
            }
        }, 1000);
    }

    /**
     * Отменить отсчёт
     */
    public void cancel() {
        // Set before posting, so a tick already queued on the Handler returns without going on.
        isWorking = false;
        oHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is told before the window is removed, both on the main thread.
                if(oListener != null) oListener.onCancel();
                closeWin();
            }
        });
    }

    private void closeWin() {
        // A second close finds oWindow null and does nothing. A window that failed to attach is
        // not removed.
        if (oWM != null && oWindow != null) {
            try {
                Log.d(TAG, "close win");
                if (!bIsFailedOverlay.get()) {
                    oWM.removeView(oWindow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        oWindow = null;
    }

    /**
     * Слушатель изменения значения счётчика
     */
    public interface CountDownListener {
        /**
         * Every callback runs on the main thread: onValue once per tick with the new value, then
         * either onFinish or onCancel.
         */
        void onValue(int nValue);

        void onFinish();

        void onCancel();
    }
}
