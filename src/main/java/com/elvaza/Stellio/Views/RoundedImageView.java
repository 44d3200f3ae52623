package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvaza.Stellio.R;

/**
 * ImageView that clips its picture to a rounded rectangle inside the padding and draws a border
 * along that edge. Sizes are in pixels; a border width of 0 draws no border.
 */
public class RoundedImageView extends ImageView {

    private int borderWidth;
    private int cornerRadius;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF contentRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_roundedCornerRadius, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_roundedBorderWidth, 0);
        borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_roundedBorderColor, Color.BLACK));
        a.recycle();
    }

    public void setBorderWidth(int px) {
        borderWidth = px;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setCornerRadius(int px) {
        cornerRadius = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        contentRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        if (cornerRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        if (borderWidth > 0) {
            // The stroke is centred on its path, so the path is inset by half the width to keep
            // the whole border inside the picture's area.
            float half = borderWidth / 2f;
            contentRect.inset(half, half);
            borderPaint.setStrokeWidth(borderWidth);
            float radius = Math.max(0, cornerRadius - half);
            canvas.drawRoundRect(contentRect, radius, radius, borderPaint);
        }
    }
}
