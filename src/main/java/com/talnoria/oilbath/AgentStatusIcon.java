/*
 * A view that draws one anti-aliased filled circle in a colour set from outside, redrawn whenever
 * setColor changes it.
 */
package com.talnoria.oilbath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A dot in the colour of one agent's association state.
 */
public class AgentStatusIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AgentStatusIcon(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The circle is centred and 80% of half the shorter side, so a 100 by 60 view draws radius
        // 24.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.8f, paint);
    }
}
