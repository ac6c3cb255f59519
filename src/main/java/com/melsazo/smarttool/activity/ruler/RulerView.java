package com.melsazo.smarttool.activity.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a tick each millimetre down the left edge (longer each half and whole centimetre) and the
 * number of each centimetre, from the display's vertical dpi.
 */
public class RulerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pixels per millimetre from the display metrics: at 400 dpi, 400 / 25.4 is about 15.7 px.
        float millimetre = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        for (int mm = 0; mm * millimetre < getHeight(); mm++) {
            float y = mm * millimetre;
            // Ticks are 6 mm long at each centimetre, 4 mm at each half and 2 mm otherwise.
            float length = mm % 10 == 0 ? 6 * millimetre : mm % 5 == 0 ? 4 * millimetre : 2 * millimetre;
            canvas.drawLine(0, y, length, y, paint);
            if (mm % 10 == 0) {
                // Centred on its tick, but the 0 at the top stays whole.
                float baseline = Math.max(y + paint.getTextSize() / 2, paint.getTextSize());
                // Drawn 7 mm from the edge, 1 mm past the longest tick.
                canvas.drawText(String.valueOf(mm / 10), 7 * millimetre, baseline, paint);
            }
        }
    }
}
