/*
 * The base of the full-screen ad screens. It switches on immersive sticky mode, which hides the
 * status and navigation bars. It measures the soft-button bar as the difference between the
 * display's real size and its usable size.
 */
package com.velneza.sdk.view;

import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

/**
 * A full-screen ad screen that hides the soft buttons.
 */
public class BaseAdActivity extends FragmentActivity {

    protected void hideSoftKeys() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected int getSoftButtonsBarHeight() {
        DisplayMetrics[] metrics = getDisplayMetrics();
        // Example: a real height of 1920 and a usable height of 1794 give 126. max clamps the
        // result to 0 where the usable size is not smaller. A bar at the side shows up in the
        // width instead.
        return Math.max(0, metrics[1].heightPixels - metrics[0].heightPixels);
    }

    protected int getSoftButtonsBarWidth() {
        DisplayMetrics[] metrics = getDisplayMetrics();
        return Math.max(0, metrics[1].widthPixels - metrics[0].widthPixels);
    }

    /**
     * The usable size of the display, then its real size with the soft-button bars.
     */
    private DisplayMetrics[] getDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics usable = new DisplayMetrics();
        DisplayMetrics real = new DisplayMetrics();
        display.getMetrics(usable);
        display.getRealMetrics(real);
        return new DisplayMetrics[]{usable, real};
    }
}
