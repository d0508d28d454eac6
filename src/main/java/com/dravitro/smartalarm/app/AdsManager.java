/*
 * Answers whether an ad placement may show by reading the backend user config from the default
 * shared preferences on every call. It hides or shows a native ad view to match. Each AdsManager
 * instance has its own banner object.
 */
package com.dravitro.smartalarm.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.banners.ui.widget.AdBanner;
import com.dravitro.banners.ui.widget.NativeAdViewWrapper;

/**
 * The app's ad placements: a placement shows ads when the backend settings make it available.
 */
public class AdsManager {

    private final Context context;
    private final AdBanner banner = new AdBanner();

    private AdsManager(Context context) {
        // Only the application context is kept, so a manager built from an activity does not hold
        // on to that activity.
        this.context = context.getApplicationContext();
    }

    public static AdsManager from(Context context) {
        return new AdsManager(context);
    }

    public AdBanner getBanner() {
        return banner;
    }

    public boolean isAdEnabled(String placementId) {
        return new BackendUserConfig(PreferenceManager.getDefaultSharedPreferences(context))
                .getAdPlaceMarketProducts().isAvailable(placementId);
    }

    public void showNativeAd(NativeAdViewWrapper view, String placementId) {
        view.setVisibility(isAdEnabled(placementId) ? View.VISIBLE : View.GONE);
    }
}
