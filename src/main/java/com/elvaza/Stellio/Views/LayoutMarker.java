package com.elvaza.Stellio.Views;

/*
 * Empty marker interface.
 */
interface LayoutMarker {
}
