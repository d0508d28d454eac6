/*
 * Keeps the latest BackendUserConfig and answers lock, store-id and price questions from it. The
 * config is read in the constructor and again in start, and it is replaced whenever the provider
 * reports a change. start and stop forward to the provider's activity-start and activity-stop
 * hooks, so the owner should call them in pairs from its own lifecycle. Each change is passed on
 * to every registered listener.
 */
package com.dravitro.smartalarm.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.BackendUserConfigProvider;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.MusicBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * What the backend settings unlock: the sleep modes, music bundles, device music and the upgrade
 * offer, with their store ids. Listeners hear of every change of the settings while started.
 */
public class MarketProducts2 implements BackendUserConfigProvider.BackendUserConfigListener {

    public interface OnConfigChangedListener {
        void onConfigChanged();
    }

    private final BackendUserConfigProvider provider;
    private final List<OnConfigChangedListener> listeners = new ArrayList<OnConfigChangedListener>();
    private BackendUserConfig config;

    public MarketProducts2(Context context) {
        provider = new BackendUserConfigProvider(PreferenceManager.getDefaultSharedPreferences(context), this);
        config = provider.getUserConfig();
    }

    public void addListener(OnConfigChangedListener listener) {
        // Adding the same listener twice has no effect, so each listener hears a change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        // Re-read here so the answers are current even if the settings changed since the
        // constructor or the last stop.
        config = provider.getUserConfig();
        provider.onActivityStarted();
    }

    public void stop() {
        provider.onActivityStopped();
    }

    @Override
    public void onBackendUserConfigChanged(BackendUserConfig backendUserConfig) {
        config = backendUserConfig;
        // Iterates over a copy, so a listener may add another listener during the callback without
        // a ConcurrentModificationException.
        for (OnConfigChangedListener listener : new ArrayList<OnConfigChangedListener>(listeners)) {
            listener.onConfigChanged();
        }
    }

    public boolean isUpgradeAvailable2() {
        return config.getMainMenuMarketProducts().isUpgradeAvailable();
    }

    public String getTrackMarketId(SleepMode mode) {
        return config.getSleepModeMarketProducts().getMarketId(mode.getModeKey());
    }

    /**
     * Inverted availability: true means the sleep mode's track is locked.
     */
    public boolean isTrackUnavailable(SleepMode mode) {
        return !config.getSleepModeMarketProducts().isAvailable(mode.getModeKey());
    }

    public boolean isDeviceMusicLocked() {
        return !config.getMusicSources().isMusicFromDeviceAvailable();
    }

    public String getDeviceMusicMarketId() {
        return config.getMusicSources().getMusicFromDeviceMarketId();
    }

    public String getBundleMarketId(MusicBundle bundle) {
        return config.getMusicBundleMarketProducts().getMarketId(bundle.productId);
    }

    public boolean isBundleUnavailable(MusicBundle bundle) {
        return !config.getMusicBundleMarketProducts().isAvailable(bundle.productId);
    }

    /**
     * A bundle that is free for now: downloading it needs no purchase.
     */
    public boolean isBundleUnpurchasable(MusicBundle bundle) {
        // Unlike the checks around it, this one is not inverted: true means the bundle is free.
        return config.getMusicBundleMarketProducts().isFree(bundle.productId);
    }

    /**
     * The store price of the bundle, shown on its row.
     */
    public String getBundleProductId(MusicBundle bundle) {
        return bundle.price;
    }
}
