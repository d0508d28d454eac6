/*
 * Keeps a user's backend-driven configuration (offers, purchases, several market product groups
 * and a trial period) and persists it in SharedPreferences as a Base64 string of a marshalled
 * Parcel. The public constructor decodes that string into a temporary instance through the Parcel
 * constructor, then rebuilds each section from it, falling back to default sections when nothing
 * is stored. Callers merge CRM data through setUserAttributes and setUserSettings, then call apply
 * to write the result back. Serialization depends on writeToParcel and the Parcel constructor
 * handling the eight sections in exactly the same order.
 */
package com.dravitro.backend;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.gson.Gson;
import com.dravitro.backend.settings.AdPlaceMarketProducts;
import com.dravitro.backend.settings.MainMenuMarketProducts;
import com.dravitro.backend.settings.MusicBundleMarketProducts;
import com.dravitro.backend.settings.MusicSourceMarketProducts;
import com.dravitro.backend.settings.Offers;
import com.dravitro.backend.settings.ProductPurchases;
import com.dravitro.backend.settings.SleepModeMarketProducts;
import com.dravitro.backend.settings.TrialPeriod;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.io.IOException;

public class BackendUserConfig {
  /**
   * Preference key holding the encoded config; hasPreferenceKey matches change events against it.
   */
  private static final String PREF_KEY = "backend_user_config_v2";

  /**
   * Offers and purchases are final and only updated in place, while the other sections are
   * reassigned whenever settings or attributes are merged.
   */
  public final Offers offers;
  public final ProductPurchases productPurchases;
  public AdPlaceMarketProducts adPlaceMarketProducts;
  public MusicBundleMarketProducts musicBundleMarketProducts;
  public MusicSourceMarketProducts musicSources;
  public SleepModeMarketProducts sleepModeMarketProducts;
  public MainMenuMarketProducts mainMenuMarketProducts;
  public TrialPeriod trialPeriod;


  public BackendUserConfig(@NonNull final SharedPreferences preferences) {
    // Null when nothing has been saved yet, which selects the default branch below.
    final String encodedConfig = preferences.getString(PREF_KEY, null);
    final BackendUserConfig config;
    if (encodedConfig != null) {
      // Base64.decode throws IllegalArgumentException on malformed input, and nothing here catches
      // it, so it propagates out of the constructor.
      final byte[] bytes = Base64.decode(encodedConfig, Base64.DEFAULT);
      config = fromBytes(bytes);
    } else {
      config = null;
    }
    // Each section is rebuilt from its counterpart in the decoded instance rather than by taking
    // that instance's fields directly.
    if (config != null) {
      offers = new Offers(config.offers);
      productPurchases = new ProductPurchases(config.productPurchases);
      adPlaceMarketProducts = new AdPlaceMarketProducts(config.adPlaceMarketProducts);
      musicBundleMarketProducts = new MusicBundleMarketProducts(config.musicBundleMarketProducts);
      musicSources = new MusicSourceMarketProducts(config.musicSources);
      sleepModeMarketProducts = new SleepModeMarketProducts(config.sleepModeMarketProducts);
      mainMenuMarketProducts = new MainMenuMarketProducts(config.mainMenuMarketProducts);
      trialPeriod = new TrialPeriod.Builder(config.trialPeriod).build();
    } else {
      // With no stored config every section starts from its empty constructor, so all eight fields
      // are non-null, as equals, hashCode and dump assume.
      offers = new Offers();
      productPurchases = new ProductPurchases();
      adPlaceMarketProducts = new AdPlaceMarketProducts();
      musicBundleMarketProducts = new MusicBundleMarketProducts();
      musicSources = new MusicSourceMarketProducts();
      sleepModeMarketProducts = new SleepModeMarketProducts();
      mainMenuMarketProducts = new MainMenuMarketProducts();
      trialPeriod = new TrialPeriod.Builder().build();
    }
  }


  /**
   * Reads the sections in the same order writeToParcel writes them; reordering either side
   * misaligns every later section.
   */
  private BackendUserConfig(@NonNull Parcel in) {
    offers = new Offers(in);
    productPurchases = new ProductPurchases(in);
    adPlaceMarketProducts = new AdPlaceMarketProducts(in);
    musicBundleMarketProducts = new MusicBundleMarketProducts(in);
    musicSources = new MusicSourceMarketProducts(in);
    sleepModeMarketProducts = new SleepModeMarketProducts(in);
    mainMenuMarketProducts = new MainMenuMarketProducts(in);
    trialPeriod = new TrialPeriod(in);
  }


  private static BackendUserConfig fromBytes(byte[] bytes) {
    final Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    // unmarshall leaves the read position at the end of the data, so it is reset before the
    // sections are read.
    parcel.setDataPosition(0);
    final BackendUserConfig config = new BackendUserConfig(parcel);
    // The parcel goes back to the Parcel pool once construction has finished reading from it.
    parcel.recycle();
    return config;
  }


  /**
   * Lets preference listeners ignore changes to unrelated keys.
   */
  public static boolean hasPreferenceKey(@NonNull String key) {
    return PREF_KEY.equals(key);
  }


  /**
   * Purchases absorb the attributes in place, while the trial period is rebuilt from its current
   * state plus the attributes; returns this for chaining.
   */
  public BackendUserConfig setUserAttributes(@NonNull CrmUserAttribute[] userAttributes) {
    productPurchases.setUserAttributes(userAttributes);
    trialPeriod = new TrialPeriod.Builder(trialPeriod).setUserAttributes(userAttributes).build();
    return this;
  }


  /**
   * Offers merge the settings in place, and the trial period keeps its current state and adds
   * them, but the ad place, music bundle, music source, sleep mode and main menu sections are
   * built fresh from the settings alone, discarding their previous values.
   */
  public BackendUserConfig setUserSettings(@NonNull CrmUserSetting[] settings, @NonNull Gson gson) {
    this.offers.setUserSettings(settings);
    adPlaceMarketProducts = new AdPlaceMarketProducts.Builder(gson).setUserSettings(settings).build();
    musicBundleMarketProducts = new MusicBundleMarketProducts.Builder(gson).setUserSettings(settings).build();
    musicSources = new MusicSourceMarketProducts.Builder(gson).setUserSettings(settings).build();
    sleepModeMarketProducts = new SleepModeMarketProducts.Builder(gson).setUserSettings(settings).build();
    mainMenuMarketProducts = new MainMenuMarketProducts.Builder(gson).setUserSettings(settings).build();
    trialPeriod = new TrialPeriod.Builder(trialPeriod).setUserSettings(gson, settings).build();
    return this;
  }


  @NonNull
  public CrmUserAttributeOp[] updateUserAttributes() throws IOException {
    return trialPeriod.updateUserAttributes();
  }


  @NonNull
  public CrmUserAttributeOp[] handleDeepLink(@NonNull Uri link) {
    // Links the trial period does not recognise yield an empty array, so callers never receive
    // null.
    if (trialPeriod.hasDeepLink(link)) {
      return trialPeriod.handleDeepLink(link);
    } else {
      return new CrmUserAttributeOp[0];
    }
  }


  @NonNull
  public ProductPurchases getProductPurchases() {
    return productPurchases;
  }


  @NonNull
  public MusicBundleMarketProducts getMusicBundleMarketProducts() {
    return musicBundleMarketProducts;
  }


  @NonNull
  public MusicSourceMarketProducts getMusicSources() {
    return musicSources;
  }


  @NonNull
  public SleepModeMarketProducts getSleepModeMarketProducts() {
    return sleepModeMarketProducts;
  }

  @NonNull
  public MainMenuMarketProducts getMainMenuMarketProducts() {
    return mainMenuMarketProducts;
  }


  @NonNull
  public AdPlaceMarketProducts getAdPlaceMarketProducts() {
    return adPlaceMarketProducts;
  }


  @NonNull
  public TrialPeriod getTrialPeriod() {
    return trialPeriod;
  }


  /**
   * Stores the Base64 text of the marshalled parcel; SharedPreferences.apply updates memory at
   * once, writes to disk in the background, and notifies registered change listeners such as the
   * provider.
   */
  public void apply(@NonNull SharedPreferences preferences) {
    final String stringBytes = Base64.encodeToString(toBytes(), Base64.DEFAULT);
    preferences.edit()
        .putString(PREF_KEY, stringBytes)
        .apply();
  }


  @NonNull
  private byte[] toBytes() {
    final Parcel parcel = Parcel.obtain();
    // Flags 0 is passed on to each section's writer.
    writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    final byte[] bytes = parcel.marshall();
    parcel.recycle();
    return bytes;
  }


  private void writeToParcel(@NonNull Parcel parcel, int flags) {
    // Order must match the Parcel constructor; offers are written without the flags argument.
    offers.writeToParcel(parcel);
    productPurchases.writeToParcel(parcel, flags);
    adPlaceMarketProducts.writeToParcel(parcel, flags);
    musicBundleMarketProducts.writeToParcel(parcel, flags);
    musicSources.writeToParcel(parcel, flags);
    sleepModeMarketProducts.writeToParcel(parcel, flags);
    mainMenuMarketProducts.writeToParcel(parcel, flags);
    trialPeriod.writeToParcel(parcel, flags);
  }


  @Override
  public String toString() {
    // The trial period is printed under the label bonuses.
    return "BackendUserConfig{" +
        "offers=" + offers +
        ", productPurchases=" + productPurchases +
        ", adPlaceMarketProducts=" + adPlaceMarketProducts +
        ", musicBundleMarketProducts=" + musicBundleMarketProducts +
        ", musicSources=" + musicSources +
        ", sleepModeMarketProducts=" + sleepModeMarketProducts +
        ", mainMenuMarketProducts=" + mainMenuMarketProducts +
        ", bonuses=" + trialPeriod +
        '}';
  }


  /**
   * Prints every section except offers, one indent level deeper than the header and separated by
   * blank lines.
   */
  public void dump(@NonNull final IndentingPrintWriter pw) {
    pw.println("BackendUserConfig:");
    pw.increaseIndent();
    productPurchases.dump(pw);
    pw.println();
    adPlaceMarketProducts.dump(pw);
    pw.println();
    musicBundleMarketProducts.dump(pw);
    pw.println();
    musicSources.dump(pw);
    pw.println();
    sleepModeMarketProducts.dump(pw);
    pw.println();
    mainMenuMarketProducts.dump(pw);
    pw.println();
    trialPeriod.dump(pw);
    pw.decreaseIndent();
  }


  /**
   * Compares the same eight sections as hashCode and stops at the first difference; a null or
   * non-config argument returns false.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof BackendUserConfig)) {
      return false;
    }
    final BackendUserConfig config = (BackendUserConfig) other;
    if (!offers.equals(config.offers)) {
      return false;
    }
    if (!productPurchases.equals(config.productPurchases)) {
      return false;
    }
    if (!adPlaceMarketProducts.equals(config.adPlaceMarketProducts)) {
      return false;
    }
    if (!musicBundleMarketProducts.equals(config.musicBundleMarketProducts)) {
      return false;
    }
    if (!musicSources.equals(config.musicSources)) {
      return false;
    }
    if (!sleepModeMarketProducts.equals(config.sleepModeMarketProducts)) {
      return false;
    }
    if (!mainMenuMarketProducts.equals(config.mainMenuMarketProducts)) {
      return false;
    }
    if (!trialPeriod.equals(config.trialPeriod)) {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    // The usual 31-multiplier fold over the sections in equals order; for example section hashes 1
    // then 2 give 31 * 1 + 2 = 33 before the next section is added.
    int result = offers.hashCode();
    result = 31 * result + productPurchases.hashCode();
    result = 31 * result + adPlaceMarketProducts.hashCode();
    result = 31 * result + musicBundleMarketProducts.hashCode();
    result = 31 * result + musicSources.hashCode();
    result = 31 * result + sleepModeMarketProducts.hashCode();
    result = 31 * result + mainMenuMarketProducts.hashCode();
    result = 31 * result + trialPeriod.hashCode();
    return result;
  }
}
