/*
 * Holds one market product of the "ads_places" setting type as an immutable MarketProduct, built
 * either from a Builder or from a Parcel. Gson-style JSON fields land on the Builder, setSettingId
 * adds the setting id, and build turns the integer flag into a boolean. Parceling is left to the
 * base class, so MarketProduct sets the order in which fields are written and read.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.util.IndentingPrintWriter;

public class AdPlaceMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "ads_places";
    /**
     * Android finds this field by the exact name CREATOR when unparceling, so it must stay public
     * and static.
     */
    public static final Creator<AdPlaceMarketProduct> CREATOR = new ParcelableCreator();

    public AdPlaceMarketProduct(String settingId, String productId, String marketId, boolean available) {
        super(settingId, productId, marketId, available);
    }

    public AdPlaceMarketProduct(Parcel in) {
        super(in);
    }

    public static class Builder {
        private String settingId;
        @SerializedName("product_id")
        public String productId;
        @SerializedName("market_id")
        public String marketId;
        /**
         * Only the value 1 yields an available product in build; 0, 2 or -1 all yield false.
         */
        @SerializedName("is_available")
        public int available;

        public Builder setSettingId(String settingId) {
            this.settingId = settingId;
            return this;
        }

        public AdPlaceMarketProduct build() {
            return new AdPlaceMarketProduct(settingId, productId, marketId, available == 1);
        }
    }
    
    @Override
    public void dump(IndentingPrintWriter w) {
        w.println("AdPlaceMarketProduct:");
        w.increaseIndent();
        super.dump(w);
        w.decreaseIndent();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not used; the base class writes settingId, productId, marketId,
        // then available as 1 or 0.
        super.writeToParcel(dest);
    }

    private static class ParcelableCreator implements Parcelable.Creator<AdPlaceMarketProduct> {
        @Override
        public AdPlaceMarketProduct createFromParcel(Parcel source) {
            return new AdPlaceMarketProduct(source);
        }

        @Override
        public AdPlaceMarketProduct[] newArray(int size) {
            return new AdPlaceMarketProduct[size];
        }
    }
}
