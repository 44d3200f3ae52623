/*
 * Checks the spectrum screen with real drawing. After the app plays a shipped track, LiveSpec is
 * built and a finger traces an L on its first view. The rendered pixels must then show the traced
 * line redrawn, while an untouched point stays empty.
 */
package com.elvaza.Stellio.Activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * Native graphics mode makes Canvas really paint pixels, so getPixel reads what the view drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSpecTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void visualizerRedrawsTheTracedShapeOnThePlayersChannel() throws Exception {
        MainActivity activity = TestHost.startApp();
        TestHost.play(activity, TestHost.shippedTracks(), 0);
        // Settings opens it with a plain start.
        LiveSpec spec = Robolectric.buildActivity(LiveSpec.class).setup().get();
        View visualizer = ((ViewGroup) ((ViewGroup) spec.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

        // A tap traces nothing: there is no shape to redraw.
        touch(visualizer, MotionEvent.ACTION_DOWN, 50, 50);
        touch(visualizer, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(0, render(visualizer).getPixel(50, 50));

        // Traces an L: right along y = 100 from x 60 to 160, then down along x = 160 to y 200.
        touch(visualizer, MotionEvent.ACTION_DOWN, 60, 100);
        touch(visualizer, MotionEvent.ACTION_MOVE, 160, 100);
        touch(visualizer, MotionEvent.ACTION_MOVE, 160, 200);
        touch(visualizer, MotionEvent.ACTION_UP, 160, 200);
        // After the finger lifts, the draw thread keeps asking for frames built from the FFT of the
        // playing channel (silent here, so the shape stays where it was traced).
        TestHost.waitFor(() -> render(visualizer).getPixel(110, 100) == Color.GREEN);
        // (110, 100) in the wait above is the middle of the first stroke, and (160, 150) is the
        // middle of the second; (60, 200) is the corner opposite the bend, off both strokes, so it
        // stays 0, fully transparent.
        assertEquals(Color.GREEN, render(visualizer).getPixel(160, 150));
        assertEquals(0, render(visualizer).getPixel(60, 200));
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
