/*
 * Draws a small decorative icon on a 28 by 28 unit grid scaled to the view's size. The icon is
 * either two arcs over a dot in a Wi-Fi style or a two by two grid of rounded squares. It is
 * hidden from accessibility services.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class WorkspaceGlyph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean wifi;
    WorkspaceGlyph(Context ctx, boolean wifi, int color) {
        super(ctx); this.wifi = wifi; paint.setColor(color);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 28f, getHeight() / 28f);
        if (wifi) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(new RectF(1, 5, 27, 31), 222, 96, false, paint);
            canvas.drawArc(new RectF(6, 10, 22, 26), 222, 96, false, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(14, 22, 1.8f, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            // Each square is 9 units wide with a 13-unit step, so the square at x=1 spans 16 to
            // 25, and the grid sits between 3 and 25.
            for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++)
                canvas.drawRoundRect(new RectF(x * 13 + 3, y * 13 + 3,
                    x * 13 + 12, y * 13 + 12), 2, 2, paint);
        }
        canvas.restore();
    }
}
