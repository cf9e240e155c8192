// Stand-in for br.com.simplepass.loadingbutton.customViews.CircularProgressButton (loading-button-android, which no
// registry here serves): a button that, while busy, hides its text, draws a progress arc (standing still, so that no
// endless redraw keeps a paused test looper busy) and takes no clicks.
// startAnimation() makes it busy, revertAnimation() gives back its text and clicks, dispose() drops
// the busy state.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence savedText;
    private boolean animating;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        savedText = getText();
        setText("");
        setClickable(false);
        invalidate();
    }

    public void revertAnimation() {
        if (!animating) {
            return;
        }
        animating = false;
        setText(savedText);
        setClickable(true);
        invalidate();
    }

    public void dispose() {
        animating = false;
    }

    /** A busy button ignores clicks, also those made in code. */
    @Override
    public boolean performClick() {
        return !animating && super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            float radius = Math.min(getWidth(), getHeight()) / 3f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            arcPaint.setColor(getCurrentTextColor());
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, 270, false, arcPaint);
        }
    }
}
