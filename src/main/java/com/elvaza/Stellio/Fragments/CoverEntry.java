/*
 * Holds a cover bitmap together with the ids and key it was loaded for, plus a count of the pages
 * still using it.
 */
package com.elvaza.Stellio.Fragments;

import android.graphics.Bitmap;

public class CoverEntry {
        public final Bitmap bitmap;
        public final Integer[] ids;
        public final String key;
        /**
         * Starts at 1; PlaybackPagerAdapter.destroyItem decrements it and recycles the bitmap once
         * it reaches 0.
         */
        public int refCount;

        CoverEntry(Bitmap bitmap, Integer[] ids, String key) {
            this.bitmap = bitmap;
            this.ids = ids;
            this.key = key;
            this.refCount = 1;
        }
    }
