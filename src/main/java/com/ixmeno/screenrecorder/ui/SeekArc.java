package com.ixmeno.screenrecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmeno.screenrecorder.R;

/**
 * Circular seek bar: a track with the progress arc from the top, clockwise, and a thumb at its end.
 * Touches along the arc set the progress from 0 to MAX seconds of countdown.
 */
public class SeekArc extends View {
    private static final int MAX = 10;

    private final Paint oTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint oArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint oThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oArcRect = new RectF();
    private final float fThumbRadius;
    private int nProgress;
    private OnSeekArcChangeListener oListener;

    public SeekArc(Context oContext, AttributeSet oAttrs) {
        super(oContext, oAttrs);
        float fDensity = getResources().getDisplayMetrics().density;
        fThumbRadius = 12 * fDensity;
        int nColor = getResources().getColor(R.color.colorPrimary);
        oTrackPaint.setStyle(Paint.Style.STROKE);
        oTrackPaint.setStrokeWidth(4 * fDensity);
        oTrackPaint.setColor(0xFFE0E0E0);
        oArcPaint.setStyle(Paint.Style.STROKE);
        oArcPaint.setStrokeWidth(6 * fDensity);
        oArcPaint.setColor(nColor);
        oThumbPaint.setColor(nColor);
    }

    @Override
    protected void onDraw(Canvas oCanvas) {
        float fCx = getWidth() / 2f;
        float fCy = getHeight() / 2f;
        float fRadius = Math.min(fCx, fCy) - fThumbRadius;
        oArcRect.set(fCx - fRadius, fCy - fRadius, fCx + fRadius, fCy + fRadius);
        oCanvas.drawCircle(fCx, fCy, fRadius, oTrackPaint);
        float fSweep = 360f * nProgress / MAX;
        oCanvas.drawArc(oArcRect, -90, fSweep, false, oArcPaint);
        double dAngle = Math.toRadians(fSweep - 90);
        oCanvas.drawCircle(fCx + fRadius * (float) Math.cos(dAngle), fCy + fRadius * (float) Math.sin(dAngle), fThumbRadius, oThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent oEvent) {
        switch (oEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (oListener != null) oListener.onStartTrackingTouch(this);
                updateOnTouch(oEvent);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(oEvent);
                return true;
            case MotionEvent.ACTION_UP:
                updateOnTouch(oEvent);
                if (oListener != null) oListener.onStopTrackingTouch(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (oListener != null) oListener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(oEvent);
        }
    }

    private void updateOnTouch(MotionEvent oEvent) {
        // Angle clockwise from the top: the right edge is 90 degrees, the bottom 180.
        double dAngle = Math.toDegrees(Math.atan2(oEvent.getX() - getWidth() / 2f, getHeight() / 2f - oEvent.getY()));
        if (dAngle < 0) dAngle += 360;
        setProgress((int) Math.round(dAngle * MAX / 360), true);
    }

    private void setProgress(int nValue, boolean bFromUser) {
        nProgress = Math.max(0, Math.min(MAX, nValue));
        if (oListener != null) oListener.onProgressChanged(this, nProgress, bFromUser);
        invalidate();
    }

    public void setProgress(int nValue) {
        setProgress(nValue, false);
    }

    public int getProgress() {
        return nProgress;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener oListener) {
        this.oListener = oListener;
    }

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }
}
