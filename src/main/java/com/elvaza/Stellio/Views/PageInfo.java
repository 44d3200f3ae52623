/*
 * Per-page record: adapter object, position, scrolling flag, width factor and offset.
 */
package com.elvaza.Stellio.Views;

class PageInfo {
    Object object;
    int position;
    boolean scrolling;
    float widthFactor;
    float offset;
}
