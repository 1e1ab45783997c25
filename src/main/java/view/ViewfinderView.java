/*
 * Draws a translucent black mask over the whole view with a centred hole sized to 80% of the
 * shorter side. The static frameShape, which AppConfig fills from slot 1, picks a square hole, a
 * round hole for any value but 1 and 2, or no mask for 1.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** The overlay over the preview: it dims what lies outside the magnifier's shape. */
public class ViewfinderView extends View {
    /** 1 full screen, 2 square, 3 round. */
    public static int frameShape = 3;
    public Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x99 is 153 of 255, about 60% opaque.
        paint.setColor(0x99000000);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Full-screen shape draws nothing, leaving the preview undimmed.
        if (frameShape == 1) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // A 1000 by 1600 view gets an 800-pixel square, or a circle of radius 400 centred at (500,
        // 800).
        float size = Math.min(width, height) * 0.8f;
        Path outside = new Path();
        // EVEN_ODD leaves points inside both outlines unpainted, which cuts the inner shape out of
        // the mask.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, width, height, Path.Direction.CW);
        if (frameShape == 2) {
            outside.addRect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2, Path.Direction.CW);
        } else {
            outside.addCircle(width / 2f, height / 2f, size / 2, Path.Direction.CW);
        }
        canvas.drawPath(outside, paint);
    }
}
