/*
 * Reads the current configuration; every orientation other than landscape, undefined included, is
 * reported as portrait.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.Configuration;

public class VelneZa {

    /**
     * "landscape" or "portrait", as the ad pages name the screen orientation.
     */
    public static String getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }
}
