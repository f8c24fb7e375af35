package com.landalor.memorycleanapp.events;

/**
 * Posted when an ad was shown: type 1 for the interstitial, 2 for a native ad.
 */
public class AdShownEvent {
    public final int type;

    public AdShownEvent(int type) {
        this.type = type;
    }
}
