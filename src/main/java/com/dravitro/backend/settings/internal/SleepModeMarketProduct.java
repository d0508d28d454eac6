/*
 * Holds one market product of the "sleep_mode" setting type, created from a Builder or a Parcel,
 * and otherwise relies on MarketProduct for its data, parceling and equality. The setting id can
 * be set on the Builder directly or through setSettingId, and build turns the integer availability
 * into a boolean.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.util.IndentingPrintWriter;

public class SleepModeMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "sleep_mode";
    public static final Creator<SleepModeMarketProduct> CREATOR = new ParcelableCreator();

    public SleepModeMarketProduct(String settingId, String productId, String marketId, boolean available) {
        super(settingId, productId, marketId, available);
    }

    public SleepModeMarketProduct(Parcel in) {
        super(in);
    }

    public static class Builder {
        public String settingId;
        public String productId;
        public String marketId;
        /**
         * With Gson, the JSON key is_available fills this field; build treats 1 as available and 0
         * or any other number as not available.
         */
        @SerializedName("is_available")
        public int available;

        public Builder setSettingId(String settingId) {
            this.settingId = settingId;
            return this;
        }

        public SleepModeMarketProduct build() {
            return new SleepModeMarketProduct(settingId, productId, marketId, available == 1);
        }
    }

    @Override
    public void dump(IndentingPrintWriter w) {
        // The header is printed at the outer indent, the base fields one level deeper, and the
        // indent is restored afterwards.
        w.println("SleepModeMarketProduct:");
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
        super.writeToParcel(dest);
    }

    private static class ParcelableCreator implements Parcelable.Creator<SleepModeMarketProduct> {
        @Override
        public SleepModeMarketProduct createFromParcel(Parcel source) {
            return new SleepModeMarketProduct(source);
        }

        @Override
        public SleepModeMarketProduct[] newArray(int size) {
            return new SleepModeMarketProduct[size];
        }
    }
}
