package com.fxfcharge.fxfclean;

import android.content.Context;

import com.landalor.memorycleanapp.R;

/**
 * The configured ad placement keys. An empty key means none is configured, and the callers then
 * pick the placement by install day.
 */
public class PlacementFactory {

    public static String getFacebookKey(Context context) {
        return context.getString(R.string.facebookKey);
    }

    public static String getAdMobKey(Context context) {
        return context.getString(R.string.adMobKey);
    }
}
