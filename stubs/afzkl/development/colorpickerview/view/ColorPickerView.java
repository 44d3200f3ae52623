// Stand-in for the colour picker library's ColorPickerView.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: a saturation (left to right) / value (top to bottom) square, a hue
 * bar on its right and, when visible, an alpha bar underneath. Each change made by touch is
 * reported to the {@link OnColorChangedListener}.
 */
public class ColorPickerView extends View {
    private static final int NONE = 0, PANEL = 1, HUE = 2, ALPHA = 3;

    private final float density = getResources().getDisplayMetrics().density;
    private final float offset = 10 * density, spacing = 10 * density, barSize = 30 * density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panelRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xff;
    private boolean alphaVisible;
    private int target = NONE;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(2 * density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Sets the shown colour; callback tells the listener as well. */
    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) listener.onColorChanged(getColor());
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /** Margin kept around the drawn areas so the markers fit; callers align other views by it. */
    public float getDrawingOffset() {
        return offset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (alphaVisible == visible) return;
        alphaVisible = visible;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = resolveSize(Math.round(300 * density), widthSpec);
        float panel = width - getPaddingLeft() - getPaddingRight() - 2 * offset - spacing - barSize;
        float height = panel + 2 * offset + getPaddingTop() + getPaddingBottom() + (alphaVisible ? spacing + barSize : 0);
        setMeasuredDimension(width, resolveSize(Math.round(height), heightSpec));
    }

    private void layoutRects() {
        float left = getPaddingLeft() + offset, top = getPaddingTop() + offset;
        float right = getWidth() - getPaddingRight() - offset, bottom = getHeight() - getPaddingBottom() - offset;
        if (alphaVisible) {
            alphaRect.set(left, bottom - barSize, right, bottom);
            bottom -= barSize + spacing;
        } else {
            alphaRect.setEmpty();
        }
        hueRect.set(right - barSize, top, right, bottom);
        panelRect.set(left, top, right - barSize - spacing, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutRects();
        RectF p = panelRect;
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        fill.setShader(new LinearGradient(p.left, p.top, p.right, p.top, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(p, fill);
        fill.setShader(new LinearGradient(p.left, p.top, p.left, p.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(p, fill);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        fill.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, fill);
        // The alpha bar is drawn without a checkerboard behind it in this stub, unlike the
        // library's picker, which shows that pattern through transparent colours.
        if (alphaVisible) {
            int rgb = Color.HSVToColor(hsv) & 0xffffff;
            fill.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, rgb, 0xff000000 | rgb, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, fill);
        }
        fill.setShader(null);

        marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(p.left + hsv[1] * p.width(), p.top + (1 - hsv[2]) * p.height(), 6 * density, marker);
        marker.setColor(Color.WHITE);
        float y = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawRect(hueRect.left - 2 * density, y - 2 * density, hueRect.right + 2 * density, y + 2 * density, marker);
        if (alphaVisible) {
            float x = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(x - 2 * density, alphaRect.top - 2 * density, x + 2 * density, alphaRect.bottom + 2 * density, marker);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            layoutRects();
            target = hit(panelRect, x, y) ? PANEL : hit(hueRect, x, y) ? HUE : alphaVisible && hit(alphaRect, x, y) ? ALPHA : NONE;
            if (target == NONE) return false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (target == NONE) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            target = NONE;
            return true;
        }
        if (target == PANEL) {
            hsv[1] = fraction(x, panelRect.left, panelRect.right);
            hsv[2] = 1 - fraction(y, panelRect.top, panelRect.bottom);
        } else if (target == HUE) {
            hsv[0] = Math.min(fraction(y, hueRect.top, hueRect.bottom) * 360f, 359.9f);
        } else {
            alpha = Math.round(fraction(x, alphaRect.left, alphaRect.right) * 255);
        }
        if (action == MotionEvent.ACTION_UP) target = NONE;
        invalidate();
        if (listener != null) listener.onColorChanged(getColor());
        return true;
    }

    /** Inside the rectangle or within the drawing offset around it. */
    private boolean hit(RectF r, float x, float y) {
        return x >= r.left - offset && x <= r.right + offset && y >= r.top - offset && y <= r.bottom + offset;
    }

    private static float fraction(float v, float from, float to) {
        return to <= from ? 0f : Math.max(0f, Math.min(1f, (v - from) / (to - from)));
    }
}
