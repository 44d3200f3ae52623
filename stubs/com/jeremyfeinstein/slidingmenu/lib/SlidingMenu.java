// Stand-in for jfeinstein's SlidingMenu: hands on to the support library's DrawerLayout.
package com.jeremyfeinstein.slidingmenu.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

/** The side menu, kept as a drawer (menuView) of a DrawerLayout. */
public class SlidingMenu {
    /** The menu opens by a swipe (a DrawerLayout drags it from the screen edge). */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** A swipe does not open the menu; the methods below still do. */
    public static final int TOUCHMODE_NONE = 2;

    private final DrawerLayout drawer;
    private final View menuView;

    public SlidingMenu(DrawerLayout drawer, View menuView) {
        this.drawer = drawer;
        this.menuView = menuView;
    }

    public void setTouchModeAbove(int mode) {
        drawer.setDrawerLockMode(mode == TOUCHMODE_NONE ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED, menuView);
    }

    public void toggle() {
        if (isMenuShowing()) showContent();
        else showMenu();
    }

    public void showMenu() {
        drawer.openDrawer(menuView);
    }

    public void showContent() {
        drawer.closeDrawer(menuView);
    }

    public boolean isMenuShowing() {
        return drawer.isDrawerOpen(menuView);
    }
}
