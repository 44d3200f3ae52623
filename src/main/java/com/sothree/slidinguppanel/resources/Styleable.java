/*
 * Holds the attribute table for the sliding panel layout: one array of attribute ids, built once
 * in a static block, plus fixed index constants into it.
 */
package com.sothree.slidinguppanel.resources;

public final class Styleable {
    /**
     * The static block fills this array, and each index constant below must stay between zero and
     * four and match the slot order set there.
     */
    public static final int[] SlidingUpPanelLayout;
    public static final int SlidingUpPanelLayout_collapsedHeight = 0;
    public static final int SlidingUpPanelLayout_dragView = 4;
    public static final int SlidingUpPanelLayout_fadeColor = 2;
    public static final int SlidingUpPanelLayout_flingVelocity = 3;
    public static final int SlidingUpPanelLayout_shadowHeight = 1;

    static {
        // Attribute resource ids, indexed by the SlidingUpPanelLayout_* constants above
        int[] iArr = new int[5];
        iArr[0] = 2130772058;
        iArr[1] = 2130772059;
        iArr[2] = 2130772060;
        iArr[3] = 2130772061;
        iArr[4] = 2130772062;
        SlidingUpPanelLayout = iArr;
    }
}
