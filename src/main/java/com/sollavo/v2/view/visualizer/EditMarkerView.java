package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A trim marker over the visualizer: a bar with a grip, dragged to where the message starts or
 * ends.
 */
public class EditMarkerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditMarkerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1976D2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        canvas.drawRect(cx - 2, 0, cx + 2, getHeight(), paint);
        // The grip's radius is half the width, so it spans the view's width. The bar stays 4 px
        // wide.
        canvas.drawCircle(cx, getHeight() / 2f, cx, paint);
    }
}
