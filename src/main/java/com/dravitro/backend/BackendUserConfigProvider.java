/*
 * Gives callers a fresh BackendUserConfig decoded from SharedPreferences on each getUserConfig
 * call. Between onActivityStarted and onActivityStopped it also forwards changes of the config key
 * to a listener. Each change rebuilds the config and notifies only when it differs from the last
 * one delivered. With a null listener nothing is registered.
 */
package com.dravitro.backend;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BackendUserConfigProvider implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final SharedPreferences preferences;
  /**
   * Starts null, so the first relevant change always notifies, because equals returns false for
   * null.
   */
  private BackendUserConfig oldBackendConfig;
  private final BackendUserConfigListener listener;


  public BackendUserConfigProvider(@NonNull final SharedPreferences preferences, @Nullable BackendUserConfigListener listener) {
    this.preferences = preferences;
    this.listener = listener;
  }


  public void onActivityStarted() {
    if (listener != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }


  public void onActivityStopped() {
    if (listener != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }


  public BackendUserConfig getUserConfig() {
    return new BackendUserConfig(preferences);
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (listener != null && BackendUserConfig.hasPreferenceKey(key)) {
      final BackendUserConfig backendUserConfig = new BackendUserConfig(preferences);
      if (!backendUserConfig.equals(oldBackendConfig)) {
        oldBackendConfig = backendUserConfig;
        listener.onBackendUserConfigChanged(oldBackendConfig);
      }
    }
  }


  public interface BackendUserConfigListener {
    void onBackendUserConfigChanged(@NonNull BackendUserConfig backendUserConfig);
  }
}
