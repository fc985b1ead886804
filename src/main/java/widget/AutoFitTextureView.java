/*
 * Texture view that takes its width from the parent's measure spec and sets its height from the
 * requested aspect ratio. Until both ratio parts are non-zero, it measures as a square.
 */
package widget;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that keeps the width to height ratio given by setAspectRatio.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, width);
        } else {
            // Example: width 600 with ratio 4:3 gives height 600*3/4 = 450. Integer division
            // truncates any fraction.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }
}
