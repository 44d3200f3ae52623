// Stand-in for the colour picker library's ColorPanelView.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A view filled with one colour inside a thin grey border. */
public class ColorPanelView extends View {
    private final Paint paint = new Paint();
    private int color = Color.BLACK;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int l = getPaddingLeft(), t = getPaddingTop();
        int r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
        paint.setColor(Color.GRAY);
        canvas.drawRect(l, t, r, b, paint);
        paint.setColor(color);
        // A colour with alpha below full is drawn straight over whatever lies behind, with no
        // checkerboard pattern as the library's panel draws.
        canvas.drawRect(l + 1, t + 1, r - 1, b - 1, paint);
    }
}
