/*
 * Lets the user draw a stroke with a finger, then animates that shape to the music. When the
 * finger lifts, the drawn view is captured into a pixel array and a centre point is computed. A
 * background thread then posts an invalidate every 10 ms. Each onDraw reads a 1024-point FFT from
 * the player's BASS channel and pushes every non-empty pixel away from the centre in proportion to
 * a bin's magnitude. Touching again stops the thread and returns to drawing mode.
 */
package com.elvaza.Stellio.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Utils.BitmapColorUtils;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class VisualizerView extends View {
    final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            VisualizerView.this.invalidate();
        }
    };
    private final int strokeColor;
    private final Paint paint;
    private final Path path;
    /**
     * Room for 512 floats, the number of values BASS returns for BASS_DATA_FFT1024.
     */
    ByteBuffer buffer = ByteBuffer.allocateDirect(512 * 4);
    /**
     * Touch points of the current stroke, cleared on each new ACTION_DOWN.
     */
    private List<Point> points;
    private int centerX;
    private int centerY;
    private int width;
    private int height;
    /**
     * Snapshot of the drawn stroke in row-major order, width * height entries; zero entries are
     * skipped when animating.
     */
    private int[] pixels;
    private Thread drawThread;
    /**
     * Switches between the drawing and animating modes; it is read by the timer thread as well as
     * the UI thread, hence volatile.
     */
    volatile boolean drawing;

    public VisualizerView(Context context) {
        super(context);
        // asFloatBuffer in onDraw inherits this little-endian order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        points = new ArrayList<>();
        strokeColor = Color.GREEN;
        drawing = false;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(34f);
        paint.setStyle(Paint.Style.STROKE);
        path = new Path();

    }

    private void startDrawThread() {
        // Interrupting any earlier thread keeps a single timer posting invalidations.
        if (drawThread != null) {
            drawThread.interrupt();
        }
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when drawing starts again or the thread is interrupted; sleep
                // throws on interrupt, which breaks out.
                while (!drawing) {
                    post(invalidateRunnable);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        // A daemon thread never keeps the process alive on its own.
        drawThread.setDaemon(true);
        drawThread.start();
    }

    private void stopDrawThread() {
        if (drawThread != null) {
            drawThread.interrupt();
            drawThread = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the redraw timer once the view leaves the window.
        stopDrawThread();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize discards the captured shape: the fresh array is all zero, so every pixel is
        // skipped until the next capture.
        pixels = new int[w * h];
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawing) {
            path.reset();
            // The first point starts the path and each later one joins it with a line.
            boolean isMove = true;
            for (Point point : points) {
                if (isMove) {
                    path.moveTo(point.x, point.y);
                    isMove = false;
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            canvas.drawPath(path, paint);
        } else if (width != 0 && height != 0 && (centerX != 0 || centerY != 0)) {
            // Animation runs only after a capture has set a size and a non-zero centre.
            buffer.clear();
            if (buffer.position() > 0)
                buffer.reset();
            // Fills the direct buffer with the current spectrum of the playing channel.
            BASS.BASS_ChannelGetData(PlayingService.player.channel, buffer,
                    BASS.BASS_DATA_FFT1024);
            float[] data = new float[512];
            buffer.asFloatBuffer().get(data);
            // A fresh, all-transparent frame each time; target pixels that nothing maps to stay
            // empty.
            int[] transparentBitmapPixels = new int[width * height];
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    int index = i * width + j;
                    int pixel = pixels[index];
                    if (pixel == 0) {
                        continue;
                    
                    } else {
                        // Each column reads one of bins 0..255: with width 512, column 100 reads
                        // bin 50. The value is multiplied by 20.
                        float scalePixel = 20f * data[j * 256 / width];

                        //Находим на каком расстоянии от центра находится
                        //координата
                        int newY;
                        if (centerX == j)
                            newY = j;
                        else {
                            // Columns are pushed outward from centerX by their distance times the
                            // scale; centerX 100, j 110 and scalePixel 1.0 give 120, then clamped
                            // to 0..width-1.
                            newY = (int) ((j - centerX) * scalePixel) + j;
                            if (newY > width - 1)
                                newY = width - 1;
                            else if (newY < 0)
                                newY = 0;
                        }

                        int newX;
                        if (centerY == i)
                            newX = i;
                        else {
                            // Rows move the same way around centerY, clamped to 0..height-1.
                            newX = (int) (scalePixel * (i - centerY)) + i;
                            if (newX > height - 1)
                                newX = height - 1;
                            else if (newX < 0)
                                newX = 0;
                        }
                        int newIndex = newY + newX * width;
                        // When two source pixels land on one target, the later one in scan order
                        // wins.
                        transparentBitmapPixels[newIndex] = pixel;
                    }

                }

            // Draws the frame with stride width and alpha enabled, so unset entries stay
            // transparent.
            canvas.drawBitmap(transparentBitmapPixels, 0, width, 0, 0, width, height, true, null);
        }
    }

    private void addTouchPoint(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        Point point = new Point(x, y);
        points.add(point);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                // Entering drawing mode also ends the timer loop, which checks this flag.
                drawing = true;
                //останавливаем анимацию канваса
                stopDrawThread();
                addTouchPoint(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addTouchPoint(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The stroke drawn so far is read back from the drawing cache and becomes the
                // shape to animate.
                buildDrawingCache();
                Bitmap bitmap = getDrawingCache();
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                //находим центр
                int[] coordinates = BitmapColorUtils.computeCentroid(pixels,
                        width, height);
                // The first two entries of the result are taken as the centre column and row.
                centerX = coordinates[0];
                centerY = coordinates[1];
                destroyDrawingCache();
                drawing = false;
                DebugLog.logError("on action up width = " + width + " height = " + height + " centerX = " + centerX + " centerY = " + centerY);
                // Restarts the timer that drives the animation.
                startDrawThread();
                break;
            default:
                break;
        }
        // Every event is consumed so the view receives the whole gesture.
        return true;
    }
}
