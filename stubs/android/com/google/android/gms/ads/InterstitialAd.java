// Stand-in for the Google Mobile Ads SDK, which is not served: only what the app calls.
// It fills no ad unless a test's own call to handOver has given it one; it answers on the main
// thread after loadAd returns, and closes a shown ad at once, as a user would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public static final int ERROR_CODE_NO_FILL = 3;

    private static boolean handedFill;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    /**
     * For tests only: whether later loads fill.
     */
    public static void handOver(boolean fill) {
        handedFill = fill;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean fill = handedFill;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
