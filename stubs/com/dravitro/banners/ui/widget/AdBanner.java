package com.dravitro.banners.ui.widget;

/**
 * Stand-in for the banners ad library's banner (the ad library is not part of this build; no ad is
 * shown).
 */
public final class AdBanner {

    public interface AdDataListener {
    }

    /**
     * Told when the user acts on an ad.
     */
    public interface AdActionListener {
        void onAdAction();
    }
}
