/*
 * Holds one market product of the "feature" setting type, created from a Builder or a Parcel. The
 * Builder's public fields can be filled directly or by Gson, setSettingId returns the Builder for
 * chaining, and build maps the integer availability to a boolean. Parcel writes and reads are left
 * wholly to MarketProduct.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.util.IndentingPrintWriter;

public class FeatureMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "feature";
    public static final Creator<FeatureMarketProduct> CREATOR = new ParcelableCreator();

    public FeatureMarketProduct(String settingId, String productId, String marketId, boolean available) {
        super(settingId, productId, marketId, available);
    }

    public FeatureMarketProduct(Parcel in) {
        super(in);
    }

    public static class Builder {
        public String settingId;
        public String productId;
        public String marketId;
        @SerializedName("is_available")
        public int available;

        public Builder setSettingId(String settingId) {
            this.settingId = settingId;
            return this;
        }

        public FeatureMarketProduct build() {
            return new FeatureMarketProduct(settingId, productId, marketId, available == 1);
        }
    }

    @Override
    public void dump(IndentingPrintWriter w) {
        w.println("FeatureMarketProduct:");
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
        // The flags argument is not used; nothing beyond the four base fields is written.
        super.writeToParcel(dest);
    }

    private static class ParcelableCreator implements Parcelable.Creator<FeatureMarketProduct> {
        @Override
        public FeatureMarketProduct createFromParcel(Parcel source) {
            return new FeatureMarketProduct(source);
        }

        @Override
        public FeatureMarketProduct[] newArray(int size) {
            return new FeatureMarketProduct[size];
        }
    }
}
