/*
 * Tracks whether the tutorial was completed, keeping one flag in the field, in a saved-state
 * Bundle and in SharedPreferences, all under the same key. Only markCompleted writes preferences;
 * the Bundle methods just carry the field across instance-state saves.
 */
package com.dravitro.smartalarm.constants;

import android.content.SharedPreferences;
import android.os.Bundle;

public class LaunchState {

  private final SharedPreferences preferences;

  public boolean tutorialCompleted;

  public LaunchState(SharedPreferences preferences) {
    this.tutorialCompleted = false;

    this.preferences = preferences;
  }

  public void restoreFromBundle(Bundle bundle) {
    // A bundle without the key yields false.
    this.tutorialCompleted = bundle.getBoolean("tutorial_completed");
  }

  public void saveToBundle(Bundle bundle) {
    bundle.putBoolean("tutorial_completed", this.tutorialCompleted);
  }

  /**
   * Reads false when the key has never been written.
   */
  public void loadFromPreferences() {
    this.tutorialCompleted = preferences.getBoolean("tutorial_completed", false);
  }

  public void markCompleted() {
    this.tutorialCompleted = true;

    // commit writes synchronously, so the flag is persisted before this method returns.
    preferences.edit().putBoolean("tutorial_completed", tutorialCompleted).commit();
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer("LaunchState{");
    sb.append("tutorialCompleted=").append(tutorialCompleted);
    sb.append('}');
    return sb.toString();
  }
}
