/*
 * Animates pager pages by their offset from the centre. The page at 0 is reset to its plain state,
 * and pages to either side fade, shrink, tilt and slide back toward the centre in proportion to
 * the offset, mirrored left and right.
 */
package com.elvaza.Stellio.Fragments;

import android.view.View;

import com.elvaza.Stellio.Views.PageTransformer;

class DepthPageTransformer implements PageTransformer {
    DepthPageTransformer() {
    }

    public void transformPage(View view, float position) {
        if (position == 0.0f) {
            view.setAlpha(1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.setRotationY(0.0f);
            view.setRotationX(0.0f);
            view.setTranslationX(0.0f);
        } else if (position < 0.0f) {
            float positionPos = Math.abs(position);
            float rotationY = 25.0f * positionPos;
            // Scale runs linearly from 1 at the centre to 0.666 at offset 1; for example offset
            // -0.5 gives scale 0.833, alpha 0.5, rotationY 12.5, rotationX 7.8 and a shift right
            // of 0.2 of the width.
            float scale = ((1.0f - positionPos) * 0.334f) + 0.666f;
            view.setAlpha(1.0f - positionPos);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(rotationY);
            view.setRotationX(rotationY / 1.6f);
            view.setTranslationX((((float) view.getWidth()) / 2.5f) * positionPos);
        } else if (position > 0.0f) {
            float scale = ((1.0f - position) * 0.334f) + 0.666f;
            float rotationY = -25.0f * position;
            view.setAlpha(1.0f - position);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(rotationY);
            // Dividing by -1.6 keeps rotationX positive on this side too, so only the Y tilt and
            // the horizontal shift change sign between the two sides.
            view.setRotationX(rotationY / -1.6f);
            view.setTranslationX((((float) view.getWidth()) / -2.5f) * position);
        }
    }
}
