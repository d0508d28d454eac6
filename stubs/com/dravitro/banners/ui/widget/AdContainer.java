package com.dravitro.banners.ui.widget;

/**
 * Stand-in for the banners ad library's container callbacks (the ad library is not part of this
 * build; no ad is shown).
 */
public final class AdContainer {

    /**
     * Told when the ad is closed, so the screen can refresh.
     */
    public interface AdDataListener {
        void onHostRefresh();
    }

    public interface AdActionListener {
    }
}
