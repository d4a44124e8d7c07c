package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The record button of the voice message screen: a disc whose colour and mark show the state of
 * the take it controls.
 */
public class RecordButton extends View {

    /**
     * The take's state: a press on the button acts on it.
     */
    public enum RecordState {
        INITIAL,
        RECORDING,
        RECORD_PAUSED,
        PLAYING_EDIT,
        PAUSED_EDIT,
        UPLOADING
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecordState state = RecordState.INITIAL;

    public RecordButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordState getState() {
        return state;
    }

    public void setState(RecordState state) {
        this.state = state;
        // Accessibility services read out the state's name, e.g. "RECORD_PAUSED".
        setContentDescription(state.name());
        // A disabled view takes no clicks, so presses do nothing while uploading.
        setEnabled(state != RecordState.UPLOADING);
        // This calls invalidate, so setState belongs on the UI thread.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Uses the smaller half-side, so the disc fits a view that isn't square.
        float r = Math.min(cx, cy);
        // red to record, green to play the trimmed part, grey while sending
        int colour = state == RecordState.UPLOADING ? Color.GRAY
                : state == RecordState.PAUSED_EDIT || state == RecordState.PLAYING_EDIT ? 0xFF2E7D32 : 0xFFD32F2F;
        paint.setColor(colour);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        // Half-size of the mark: on a 100 px view r = 50 and the stop square is 40 px across.
        float m = r * 0.4f;
        if (state == RecordState.RECORDING || state == RecordState.PLAYING_EDIT) {
            // a square: a press stops
            canvas.drawRect(cx - m, cy - m, cx + m, cy + m, paint);
        } else if (state == RecordState.PAUSED_EDIT) {
            // a bar: a press plays the trimmed part
            canvas.drawRect(cx - m, cy - m / 3, cx + m, cy + m / 3, paint);
        } else {
            // A dot for INITIAL, RECORD_PAUSED and UPLOADING.
            canvas.drawCircle(cx, cy, m, paint);
        }
    }
}
