package com.landalor.memorycleanapp.api.model;

import com.facebook.ads.NativeAd;

/**
 * One app from the server, or, with only ad set, the native ad row of the top-apps list.
 */
public class AppInfo {
    public String title;
    public String desc;
    public String image;
    public String link;
    // Never read from or written to JSON.
    public transient NativeAd ad;
}
