/*
 * Custom-drawn button whose size is fixed in the constructor. Its label is localized once when the
 * view is created, and the text size is a quarter of the shorter side. Clicks reach a single
 * listener through the standard click mechanism. Each change of pressed state triggers a redraw
 * that swaps the circle colour.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import common.Localizer;

/**
 * The close control: a solid circle with its word, darker while pressed.
 */
public class ActionButton extends View {
    public interface OnButtonClickListener {
        void onButtonClick();
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String label = Localizer.localize("关闭");

    public ActionButton(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setClickable(true);
        // Gives accessibility services the same localized word that is drawn.
        setContentDescription(label);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Math.min(width, height) / 4f);
    }

    public void setOnButtonClickListener(final OnButtonClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onButtonClick();
            }
        });
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this invalidate the circle would keep its old colour, because onDraw reads
        // isPressed only when the view is redrawn.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        circlePaint.setColor(isPressed() ? Color.rgb(0x26, 0x32, 0x38) : Color.rgb(0x54, 0x6E, 0x7A));
        canvas.drawCircle(centerX, centerY, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
        // Shifting by half of ascent plus descent centres the glyphs vertically on centerY, rather
        // than putting the baseline there.
        canvas.drawText(label, centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
