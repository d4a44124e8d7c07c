/*
 * Keeps a list of peaks that addAmplitude appends to from any thread and setAmplitudes replaces.
 * Both hold the list's lock, which onDraw also holds, and both redraw through postInvalidate, so
 * they work off the main thread; the offset setters use invalidate and so belong on the main
 * thread. Each bar is a vertical line centred in its slot. The offsets are pixel positions from
 * the left edge: everything left of leftOffset and right of rightOffset is shaded, and 0 turns
 * either shade off.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The waveform of the take: one bar per sampling interval, the whole take across the width.
 * Parts outside the trim offsets are shaded. Amplitudes may come from the recording thread.
 */
public class VisualizerView extends View {

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private int leftOffset;
    private int rightOffset;

    public VisualizerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFFD32F2F);
        shadePaint.setColor(0x99FFFFFF);
    }

    /**
     * Adds the peak of the next interval (0 to 32767).
     */
    public void addAmplitude(int amplitude) {
        synchronized (amplitudes) {
            amplitudes.add(amplitude);
        }
        postInvalidate();
    }

    /**
     * Shows a whole take, replacing what was shown.
     */
    public void setAmplitudes(List<Integer> take) {
        synchronized (amplitudes) {
            amplitudes.clear();
            amplitudes.addAll(take);
        }
        // A new take resets both shades.
        leftOffset = 0;
        rightOffset = 0;
        postInvalidate();
    }

    public void clear() {
        setAmplitudes(new ArrayList<Integer>());
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
        invalidate();
    }

    public void setRightOffset(int rightOffset) {
        this.rightOffset = rightOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        synchronized (amplitudes) {
            int count = amplitudes.size();
            float step = count > 0 ? (float) getWidth() / count : 0;
            barPaint.setStrokeWidth(Math.max(1f, step * 0.6f));
            for (int i = 0; i < count; i++) {
                // A peak of 32768 reaches the full half height, and a silent interval still gets a
                // 1 px tick.
                float half = Math.max(1f, amplitudes.get(i) * mid / 32768f);
                float x = i * step + step / 2;
                canvas.drawLine(x, mid - half, x, mid + half, barPaint);
            }
        }
        if (leftOffset > 0) {
            canvas.drawRect(0, 0, leftOffset, getHeight(), shadePaint);
        }
        if (rightOffset > 0) {
            canvas.drawRect(rightOffset, 0, getWidth(), getHeight(), shadePaint);
        }
    }
}
