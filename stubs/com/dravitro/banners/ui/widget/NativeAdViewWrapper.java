package com.dravitro.banners.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the banners ad library's native ad view (the ad library is not part of this build):
 * an empty frame that stays hidden, as no ad is loaded.
 */
public class NativeAdViewWrapper extends FrameLayout {

    public NativeAdViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * The listener would hear of the ad's close button; with no ad there is none.
     */
    public void setCloseClickListener(AdContainer.AdDataListener listener) {
    }
}
