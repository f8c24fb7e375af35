// Stand-in for the Facebook Audience Network SDK, which is not served: only what the app calls.
// It fills no ad unless a test's own call to handOver has given it one; it answers on the main
// thread after loadAd returns, as the SDK does.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private static String[] handedFill;
    private static String handedError = "No fill";

    private AdListener adListener;
    private String[] fill;

    public enum MediaCacheFlag {ALL}

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * For tests only: every later load fills with title, body, icon url, cover url, social context
     * and call to action, or, with fill null, fails with errorMessage.
     */
    public static void handOver(String[] fill, String errorMessage) {
        handedFill = fill;
        handedError = errorMessage;
    }

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(MediaCacheFlag flag) {
        loadAd();
    }

    public void loadAd() {
        final String[] answer = handedFill;
        final String error = handedError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (answer == null) {
                    adListener.onError(NativeAd.this, new AdError(error));
                } else {
                    fill = answer;
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return fill[0];
    }

    public String getAdBody() {
        return fill[1];
    }

    public Image getAdIcon() {
        return fill[2] == null ? null : new Image(fill[2]);
    }

    public Image getAdCoverImage() {
        return fill[3] == null ? null : new Image(fill[3]);
    }

    public String getAdSocialContext() {
        return fill[4];
    }

    public String getAdCallToAction() {
        return fill[5];
    }

    /**
     * The stand-in leaves the image to the app's own load into the view.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adListener.onAdClicked(NativeAd.this);
            }
        });
    }
}
