/*
 * Mask drawn over the camera preview. It is rebuilt on each draw from the current view size and
 * the background colour in Config, so a colour change shows on the next redraw.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import common.Config;

/**
 * Covers the preview with the background colour, leaving a clear circle for the face.
 */
public class FaceOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();

    public FaceOverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mask.reset();
        mask.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Inverse winding fills everything outside the circle and leaves the inside clear.
        mask.setFillType(Path.FillType.INVERSE_WINDING);
        paint.setColor(Config.backgroundColor);
        canvas.drawPath(mask, paint);
    }
}
