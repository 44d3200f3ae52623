/*
 * Static helpers for the app's wearable link: they pack ints and longs into big-endian byte arrays
 * and back, format seconds as a timer string, derive tint colors from a bitmap's average color,
 * build tinting color-matrix filters, and send messages or load bitmap assets through the Wearable
 * API of a GoogleApiClient. toByteArray and the array form of fromByteArray reverse each other.
 * The sendMessage overloads return before anything is sent, since they only register a callback,
 * while loadBitmapFromAsset blocks the calling thread.
 */
package com.elvaza.Stellio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.elvaza.Stellio.Helpers.DebugLog;

import java.io.IOException;
import java.io.InputStream;

public class WearUtils {
    public static final ColorFilter defFilter = WearUtils.getMatrixColorFilter(0xff7C7C7C);
    public static final ColorFilter blackFilter = WearUtils.getMatrixColorFilter(Color.parseColor("#2B2B2B"));

    /**
     * Big-endian, most significant byte first: 258 becomes {0, 0, 1, 2}; for a negative value the
     * sign bits land in byte 0.
     */
    public static byte[] toByteArray(int value) {
        return new byte[] {
            (byte) (value >> 24),
            (byte) (value >> 16),
            (byte) (value >> 8),
            (byte) value};
    }

    private static int[] bitmapToIntArray(Bitmap bmp) {
        int[] mIntArray = new int[bmp.getHeight()* bmp.getWidth()];
        bmp.getPixels(mIntArray, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return mIntArray;
    }

    /**
     * Writes the same eight big-endian bytes as the one-argument overload, starting at offset, so
     * b needs at least offset + 8 elements or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void longToByte(long n, byte[] b, int offset) {
        b[offset] = (byte)((n >> 56) & 0xFF);
        b[offset + 1] = (byte)((n >> 48) & 0xFF);
        b[offset + 2] = (byte)((n >> 40) & 0xFF);
        b[offset + 3] = (byte)((n >> 32) & 0xFF);
        b[offset + 4] = (byte)((n >> 24) & 0xFF);
        b[offset + 5] = (byte)((n >> 16) & 0xFF);
        b[offset + 6] = (byte)((n >> 8) & 0xFF);
        b[offset + 7] = (byte)((n ) & 0xFF);
    }
    public static byte[] longToByte(long n) {
        return new byte[] {
            (byte)((n >> 56) & 0xFF),
            (byte)((n >> 48) & 0xFF),
            (byte)((n >> 40) & 0xFF),
            (byte)((n >> 32) & 0xFF),
            (byte)((n >> 24) & 0xFF),
            (byte)((n >> 16) & 0xFF),
            (byte)((n >> 8) & 0xFF),
            (byte)((n ) & 0xFF)};
    }

    /**
     * Fractions are truncated and minutes are not zero-padded: 3725 gives hours 1, minutes 125 /
     * 60 = 2 and seconds 5, so "1:2:05", while 59.9 gives "0:59" with the hour part left out.
     */
    public static String secondsToTimer(float totalSeconds){
        StringBuilder str = new StringBuilder();

        // Convert total duration into time
        int hours = (int)( totalSeconds / 3600);
        int minutes = (int)(totalSeconds % 3600) / 60;
        int seconds = (int) ((totalSeconds % 3600) % 60);
        // Add hours if there
        if(hours > 0){
            str.append(hours).append(":");
        }
        str.append(minutes).append(":");
        if(seconds < 10){
            str.append("0").append(seconds);
        }else{
            str.append(seconds);
        }
        return str.toString();
    }

    public static Integer[] getAverageColor(Bitmap bitmap) {

        // The average is taken over the 25 filtered samples of a 5x5 scaled copy rather than over
        // every pixel, and that copy is recycled once it has been read.
        Bitmap onePixelBitmap = Bitmap.createScaledBitmap(bitmap,5,5,true);
        int[] rgbValues = bitmapToIntArray(onePixelBitmap);
        int red = 0;
        int blue = 0;
        int green = 0;

        final int lenght=rgbValues.length;
        for (int aRgbValues : rgbValues) {
            red+=Color.red(aRgbValues);
            green+=Color.green(aRgbValues);
            blue+=Color.blue(aRgbValues);
        }
        onePixelBitmap.recycle();
        float[] hsl=new float[3];
        Integer[] ret=new Integer[4];
        red /=lenght;
        green /=lenght;
        blue /=lenght;
        // The array actually holds HSV (hue, saturation, value); dull colors with saturation under
        // 0.4 get it raised to the power 5/9 and capped at 0.4, so 0.1 becomes about 0.28 while
        // 0.3 would give about 0.51 and is capped.
        Color.RGBToHSV(red, green, blue, hsl);
        if(hsl[1]<0.4f){
            hsl[1]=(float) Math.min(Math.pow(hsl[1],0.5555555555555556d),0.4d);
            int rgb=Color.HSVToColor(hsl);
            ret[0]=Color.red(rgb);
            ret[1]=Color.green(rgb);
            ret[2]=Color.blue(rgb);

        }else {
            ret[0]=red;
            ret[1]=green;
            ret[2]=blue;
        }
        // ret[3] always gets a lighter color with value floored at 0.75, built on the possibly
        // boosted saturation, while ret[0..2] keep the unlightened channels.
        if(hsl[2]<0.75f)hsl[2]=0.75f;
        ret[3]=Color.HSVToColor(hsl);


        return ret;
    }

    /**
     * Needs at least four bytes and reads only the first four, reversing toByteArray.
     */
    public static int fromByteArray(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) |
            ((bytes[1] & 0xFF) << 16) |
            ((bytes[2] & 0xFF) << 8) |
            ((bytes[3] & 0xFF) << 0);
    }

    public static int fromByteArray(byte zero,byte one,byte two,byte three) {
        return ((zero & 0xFF) << 24) |
            ((one & 0xFF) << 16) |
            ((two & 0xFF) << 8) |
            ((three & 0xFF) << 0);
    }

    public static ColorMatrixColorFilter getMatrixColorFilter(int rgb){
        return getMatrixColorFilter((float) Color.red(rgb),(float) Color.green(rgb),(float) Color.blue(rgb));
    }
    /**
     * Each output channel is (R + G + B) scaled by that channel's fraction of 255, with alpha
     * unchanged, so the image becomes a tinted grayscale; with 0x7C7C7C a white pixel gives 3 *
     * 255 * 0.486, which is clamped to 255. This overload and the int-component one build the same
     * matrix.
     */
    public static ColorMatrixColorFilter getMatrixColorFilter(float r,float g,float b){

        r/=255;g/=255;b/=255;
        float rl=r;
        float rh=0;
        float gl=g;
        float gh=0;
        float bl=b;
        float bh=0;
        return new ColorMatrixColorFilter( new float[]{
            rl, rl, rl, 0, rh,
            gl, gl, gl, 0, gh,
            bl, bl, bl, 0, bh,
            0,  0,  0,  1, 0,});
    }
    public static ColorMatrixColorFilter getMatrixColorFilter(int r,int g,int b){

        float rl=r/255f;
        float rh=0;
        float gl=g/255f;
        float gh=0;
        float bl=b/255f;
        float bh=0;
        return new ColorMatrixColorFilter( new float[]{
            rl, rl, rl, 0, rh,
            gl, gl, gl, 0, gh,
            bl, bl, bl, 0, bh,
            0, 0, 0, 1, 0,});
    }
    /**
     * getConnectedNodes is asynchronous; the callback sends an empty message to each node
     * connected when it runs, and the send results are not checked.
     */
    public static void sendMessage(final String path, final GoogleApiClient mGoogleApiClient) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, null);
                }
            }
        });
    }
    public static void sendMessage(final String path, final GoogleApiClient mGoogleApiClient, final byte[] mes) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, mes);
                }
            }
        });
    }

    /**
     * Returns null when the asset is null or yields no stream; await() holds the thread until the
     * file descriptor is ready.
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        Bitmap ret = null;
        if (asset != null) {
            // convert asset into a file descriptor and block until it's ready
            InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                apiClient, asset).await().getInputStream();

            if (assetInputStream == null) {
                DebugLog.log("Requested an unknown Asset");
            } else {
                // decode the stream into a bitmap
                ret = BitmapFactory.decodeStream(assetInputStream);
                try {
                    // The stream is closed after decoding, and a failure to close is ignored
                    // because the bitmap has already been read.
                    assetInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ret;
    }
}
