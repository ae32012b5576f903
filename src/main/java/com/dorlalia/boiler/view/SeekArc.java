/*
 * Draws a grey 270-degree track, an orange arc up to the progress, and a blue dot with a label for
 * a second value, all on the same 0 to max scale. Touches become an angle, then a progress,
 * reported through OnSeekArcChangeListener with fromUser true, while setProgress reports with
 * fromUser false. A disabled arc hides its progress and ignores touches but still shows the dot.
 */
package com.dorlalia.boiler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 270-degree arc, open at the bottom, that shows a progress from 0 to max and a marker with the
 * measured temperature. Dragging on the arc sets the progress.
 */
public class SeekArc extends View {
    /**
     * Canvas angles run clockwise from the positive x axis, so 135 is lower left and the sweep
     * ends at 405, lower right, leaving a 90-degree gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress;
    private float temp;
    private String tempText = "";
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.rgb(0xFF, 0x8E, 0x00));
        tempPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        tempPaint.setTextSize(14 * density);
    }

    public void setMax(int max) {
        // Progress is not clamped again here; drawing clamps through sweepOf, and the next update
        // clamps the stored value.
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /** Marks temp (in progress units) on the arc, labelled with text. */
    public void setTemp(float temp, String text) {
        this.temp = temp;
        this.tempText = text;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps to the range 0 to max and notifies the listener on every call, even when the
        // value did not change.
        progress = Math.max(0, Math.min(value, max));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    /** The angle of value along the arc, clockwise from START_ANGLE. */
    private float sweepOf(float value) {
        // Example: with max 100, a value of 50 gives 135 degrees, which places it at 270 on the
        // canvas, straight up; a max of 0 or less draws nothing past the start.
        return max <= 0 ? 0 : SWEEP_ANGLE * Math.max(0, Math.min(value, max)) / max;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The arc fits the largest square inside the padding, centred in the view.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());
        arcRect.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        if (isEnabled()) {
            canvas.drawArc(arcRect, START_ANGLE, sweepOf(progress), false, progressPaint);
        }
        // The dot sits on the arc's edge at the angle of the temp value; its text starts one text
        // size to the right of it.
        double angle = Math.toRadians(START_ANGLE + sweepOf(temp));
        float x = arcRect.centerX() + (float) (arcRect.width() / 2 * Math.cos(angle));
        float y = arcRect.centerY() + (float) (arcRect.height() / 2 * Math.sin(angle));
        canvas.drawCircle(x, y, tempPaint.getTextSize() / 2, tempPaint);
        canvas.drawText(tempText, x + tempPaint.getTextSize(), y, tempPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets the touch go to the parent while the arc is disabled; returning
            // true below keeps the move and up events coming.
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (listener != null) {
                listener.onStartTrackingTouch(this);
            }
            updateOnTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            updateOnTouch(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            updateOnTouch(event);
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
            break;
        }
        return true;
    }

    /** Turns the touch point into a progress; a point in the gap goes to the nearer end. */
    private void updateOnTouch(MotionEvent event) {
        double degrees = Math.toDegrees(Math.atan2(event.getY() - arcRect.centerY(),
                event.getX() - arcRect.centerX()));
        // Example: a touch straight above the centre gives an atan2 of -90 degrees, -225 after the
        // offset, and 135 once wrapped into 0 to 360, which is progress 50 of 100.
        double along = ((degrees - START_ANGLE) % 360 + 360) % 360;
        if (along > SWEEP_ANGLE) {
            // The gap spans 270 to 360 and its middle is 315, so points past the middle snap to 0
            // and the rest snap to max, straight down included, since it maps to exactly 315.
            along = along > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        updateProgress((int) Math.round(along / SWEEP_ANGLE * max), true);
    }
}
