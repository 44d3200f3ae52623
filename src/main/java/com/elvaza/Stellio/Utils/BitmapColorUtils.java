/*
 * Derives tint colours from a bitmap and turns colours into colour filters. getDominantColors
 * averages a 5x5 downscale and adjusts saturation and value in HSV. It returns an RGB triple plus
 * a lighter packed colour, which darkenColors and createColorFilterFromArray can take as input.
 * The filters map each pixel's channel sum onto a target colour. computeCentroid stands apart from
 * the rest.
 */
package com.elvaza.Stellio.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

public final class BitmapColorUtils {

    /**
     * Scales entries 0 to 2 by (1 - power) with rounding, then clamps each to 0..255; entry 3 is
     * untouched. For example, 200 with power 0.3 becomes 140. A negative power brightens, capped
     * at 255.
     */
    public static void darkenColors(Integer[] colors, float power) {
        colors[0] = (int) Math.round(colors[0] * (1d - power));
        colors[1] = (int) Math.round(colors[1] * (1d - power));
        colors[2] = (int) Math.round(colors[2] * (1d - power));
        if (colors[0] < 0) colors[0] = 0;
        else if (colors[0] > 255) colors[0] = 255;
        if (colors[1] < 0) colors[1] = 0;
        else if (colors[1] > 255) colors[1] = 255;
        if (colors[2] < 0) colors[2] = 0;
        else if (colors[2] > 255) colors[2] = 255;
    }

    /**
     * Mean x and y of the nonzero entries of a row-major width*height array; (0, 0) when there are
     * none.
     */
    public static int[] computeCentroid(int[] pixels, int width, int height) {
        //compute centroid
        long sumxpos = 0, sumypos = 0;
        // The sums are long, so they cannot overflow for any int-sized image. pixels must hold at
        // least width*height entries.
        int count = 0;
        for (int y = 0; y < height; y++) {
            int curpos = y * width;
            for (int x = 0; x < width; x++) {
                int curcol = pixels[curpos + x];

                if (curcol == 0) continue;
                sumxpos += x;
                sumypos += y;

                count++;
            }
        }
        int[] result = new int[2];
        if (count == 0) return result;
        // Integer division truncates: x positions 0 and 1 give 0.
        result[0] = (int) (sumxpos / count);
        result[1] = (int) (sumypos / count);
        return result;
    }

    public static Integer[] getDominantColors(Bitmap map) {
        // A filtered downscale to 25 pixels makes the average cheap for any source size. The copy
        // is recycled once its pixels are read.
        Bitmap newMap = Bitmap.createScaledBitmap(map, 5, 5, true);
        int[] rgbaValues = getBitmapPixels(newMap);
        int pixCount = rgbaValues.length;
        int r = 0;
        int g = 0;
        int b = 0;
        for (int rgbaValue : rgbaValues) {
            r += Color.red(rgbaValue);
            g += Color.green(rgbaValue);
            b += Color.blue(rgbaValue);
        }
        newMap.recycle();
        float[] hsv = new float[3];
        Integer[] result = new Integer[4];
        // Truncated per-channel means; pixCount is always 25, so there is no division by zero.
        r = r / pixCount;
        g = g / pixCount;
        b = b / pixCount;
        Color.RGBToHSV(r, g, b, hsv);
        // Low means saturation under 0.4, and high means value over 0.32. Low saturation becomes
        // s^(0.5/0.9), capped at 0.4: 0.1 becomes about 0.28, while 0.25 would give 0.46 and is
        // capped to 0.4. High value is pulled down to 0.32.
        boolean low = hsv[1] < 0.4f;
        boolean high = hsv[2] > 0.32f;
        if (low && high) {
            hsv[1] = Math.min((float) Math.pow(hsv[1], 0.5 / 0.9), 0.4f);
            hsv[2] = 0.32f;
            int c = Color.HSVToColor(hsv);
            result[0] = Color.red(c);
            result[1] = Color.green(c);
            result[2] = Color.blue(c);
        } else if (low) {
            hsv[1] = Math.min((float) Math.pow(hsv[1], 0.5 / 0.9), 0.4f);
            int c = Color.HSVToColor(hsv);
            result[0] = Color.red(c);
            result[1] = Color.green(c);
            result[2] = Color.blue(c);
        } else if (high) {
            hsv[2] = 0.32f;
            int c = Color.HSVToColor(hsv);
            result[0] = Color.red(c);
            result[1] = Color.green(c);
            result[2] = Color.blue(c);
        } else {
            // Neither case: the averaged RGB is returned unchanged.
            result[0] = r;
            result[1] = g;
            result[2] = b;
        }
        // result[3] comes from the adjusted hsv with value raised to at least 0.75, giving a
        // lighter packed colour with full alpha.
        if (hsv[2] < 0.75f) hsv[2] = 0.75f;
        result[3] = Color.HSVToColor(hsv);

        return result;
    }

    private static int[] getBitmapPixels(Bitmap map) {
        int pixfnd = map.getHeight() * map.getWidth();
        int[] pixels = new int[pixfnd];
        // Row-major ARGB ints with a stride equal to the width.
        map.getPixels(pixels, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        return pixels;
    }

    public static ColorMatrixColorFilter createColorFilter(int color) {
        // The alpha of color is dropped; only its RGB drive the filter.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return createColorFilterFromRgb(r, g, b);
    }

    public static ColorMatrixColorFilter createColorFilterFromArray(Integer[] darkDominantColors) {
        float r1 = darkDominantColors[0] / 255f;
        float g1 = darkDominantColors[1] / 255f;
        float b1 = darkDominantColors[2] / 255f;
        // Each output channel is (R+G+B) of the input times the target channel's fraction, and
        // alpha passes through. So grey 85,85,85 (sum 255) maps exactly to the target colour.
        // Darker input gives a darker shade, and brighter input is clamped at 255 per channel.
        float[] mat = {
                r1, r1, r1, 0, 0,
                g1, g1, g1, 0, 0,
                b1, b1, b1, 0, 0,
                0, 0, 0, 1, 0
        };
        return new ColorMatrixColorFilter(mat);
    }

    public static ColorMatrixColorFilter createColorFilterFromRgb(float r, float g, float b) {
        float r1 = r / 255f;
        float g1 = g / 255f;
        float b1 = b / 255f;
        // Same matrix as createColorFilterFromArray, built from separate 0..255 values.
        float[] mat = {
                r1, r1, r1, 0, 0,
                g1, g1, g1, 0, 0,
                b1, b1, b1, 0, 0,
                0, 0, 0, 1, 0
        };
        return new ColorMatrixColorFilter(mat);
    }

}
