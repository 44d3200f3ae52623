/*
 * Wraps an ImageView in a weak reference so the view can still be garbage-collected while the
 * wrapper is held, and answers size, scale-type and identity queries and image-setting calls
 * against it. Each method reads the reference again and falls back to 0, null, false or the
 * wrapper's own hash once the view is gone. Width and height are resolved in order: the measured
 * size, used only when the flag is set and the layout size is not wrap_content, then the layout
 * param value, then the view's private max-size field read by reflection.
 */
package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.b.d;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class c implements a {

    protected Reference a;
    protected boolean b;

    public c(ImageView imageView) {
        this(imageView, true);
    }

    public c(ImageView imageView, boolean checkActualSize) {
        this.a = new WeakReference(imageView);
        this.b = checkActualSize;
    }

    // Height of the wrapped view, or 0 if it is unknown or the view is gone
    @Override
    public int b() {
        ImageView imageView = (ImageView) this.a.get();
        int i = 0;
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // -2 is WRAP_CONTENT. With the flag set and the view not yet laid out, getHeight is 0,
            // so a layout height of 150 yields 150; MATCH_PARENT (-1) drops through to the
            // max-height field.
            if ((this.b) && (layoutParams != null) && (layoutParams.height != -2)) {
                i = imageView.getHeight();
            }
            if ((i <= 0) && (layoutParams != null)) {
                i = layoutParams.height;
            }
            if (i <= 0) {
                i = a(imageView, "mMaxHeight");
            }
        }
        return i;
    }

    @Override
    public int f() {
        ImageView imageView = (ImageView) this.a.get();
        if (imageView == null) {
            // A cleared wrapper still answers with its own identity hash, so it keeps a stable id
            // that differs from other wrappers.
            return super.hashCode();
        }
        return imageView.hashCode();
    }

    public ImageView g() {
        return (ImageView) this.a.get();
    }

    @Override
    public ViewScaleType c() {
        ImageView imageView = (ImageView) this.a.get();
        // Null once the view has been collected.
        return imageView != null ? ViewScaleType.a(imageView) : null;
    }

    // Width of the wrapped view, or 0 if it is unknown or the view is gone
    @Override
    public int a() {
        ImageView imageView = (ImageView) this.a.get();
        int i = 0;
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if ((this.b) && (layoutParams != null) && (layoutParams.width != -2)) {
                i = imageView.getWidth();
            }
            if ((i <= 0) && (layoutParams != null)) {
                i = layoutParams.width;
            }
            if (i <= 0) {
                i = a(imageView, "mMaxWidth");
            }
        }
        return i;
    }

    @Override
    public View d() {
        return g();
    }

    @Override
    public boolean e() {
        // True once the view has been collected.
        return this.a.get() == null;
    }

    // Reads a private int field of ImageView by reflection; 0 when unset or unreadable
    private static int a(Object object, String fieldName) {
        try {
            // The field is private to ImageView; a missing or unreadable field raises an
            // exception, which is passed to d.a before 0 is returned.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int value = ((Integer) field.get(object)).intValue();
            // Integer.MAX_VALUE is rejected along with non-positive values, so an unbounded
            // maximum yields 0 rather than a huge size.
            if ((value > 0) && (value < 2147483647)) {
                return value;
            }
        } catch (Exception exception) {
            d.a(exception);
        }
        return 0;
    }

    @Override
    public boolean a(Bitmap bitmap) {
        ImageView imageView = (ImageView) this.a.get();
        if (imageView != null) {
            // Returns false without any effect when the view is gone; the Drawable overload below
            // follows the same rule.
            imageView.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    @Override
    public boolean a(Drawable drawable) {
        ImageView imageView = (ImageView) this.a.get();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
            return true;
        }
        return false;
    }
}
