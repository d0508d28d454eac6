/*
 * Holds the ad place products taken from backend user settings and carries them between components
 * as a Parcelable. Builder.setUserSettings parses matching settings with Gson into
 * AdPlaceMarketProduct instances, and build() hands the list to the MarketProducts base.
 * writeToParcel and the Parcel constructor use typed lists of the same element type, so what one
 * writes the other reads back.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.settings.internal.AdPlaceMarketProduct;
import com.dravitro.backend.settings.internal.MarketProducts;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.List;

public class AdPlaceMarketProducts extends MarketProducts<AdPlaceMarketProduct> implements Parcelable {
  @SuppressWarnings("unused")
  public AdPlaceMarketProducts(final List<AdPlaceMarketProduct> products) {
    super(products);
  }

  @SuppressWarnings("unused")
  public AdPlaceMarketProducts(final AdPlaceMarketProducts marketProducts) {
    super(marketProducts);
  }

  @Override
  public void dump(final IndentingPrintWriter writer) {
    writer.println("AdPlaceMarketProducts:");
    writer.increaseIndent();
    // The base class output is printed one indent level under the heading, and the indent is
    // restored afterwards.
    super.dump(writer);
    writer.decreaseIndent();
  }

  public static class Builder {
    public List<AdPlaceMarketProduct> products;
    private final Gson gson;

    public Builder(final Gson gson) {
      this.gson = gson;
    }

    /**
     * A null array leaves products as it was, which is null on a fresh Builder, so build() then
     * passes null to the base.
     */
    public Builder setUserSettings(final CrmUserSetting[] settings) {
      if (settings != null) {
        // Pre-sized to the full input length; an empty array yields an empty list.
        products = new ArrayList<>(settings.length);
        if (settings.length > 0) {
          for (final CrmUserSetting setting : settings) {
            // Only entries typed "ads_places" that carry a settings payload are parsed. Others are
            // skipped, so the list can be shorter than the array.
            if (setting.settings != null && !TextUtils.isEmpty(setting.type) &&
                "ads_places".equals(setting.type)) {
              // The setting's id is stamped on each parsed product before it is built.
              products.add(
                  gson.fromJson(setting.settings, AdPlaceMarketProduct.Builder.class)
                      .setSettingId(setting.id)
                      .build()
              );
            }
          }
        }
      }
      return this;
    }

    public AdPlaceMarketProducts build() {
      return new AdPlaceMarketProducts(products);
    }
  }

  public AdPlaceMarketProducts() {
  }

  public AdPlaceMarketProducts(final Parcel parcel) {
    super(parcel.createTypedArrayList(AdPlaceMarketProduct.CREATOR));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The products are copied into an ArrayList before writing; the Parcel constructor reads them
    // back with AdPlaceMarketProduct.CREATOR.
    dest.writeTypedList(new ArrayList<>(this.products));
  }

  public static final Creator<AdPlaceMarketProducts> CREATOR = new ParcelableCreator();

  private static class ParcelableCreator implements Creator<AdPlaceMarketProducts> {
    @Override
    public AdPlaceMarketProducts createFromParcel(final Parcel source) {
      return new AdPlaceMarketProducts(source);
    }

    @Override
    public AdPlaceMarketProducts[] newArray(final int size) {
      return new AdPlaceMarketProducts[size];
    }
  }
}
