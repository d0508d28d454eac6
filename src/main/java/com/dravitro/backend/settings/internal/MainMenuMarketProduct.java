/*
 * Holds one market product of the "main_menu" setting type, created from a Builder or a Parcel,
 * with all parceling done by MarketProduct. Unlike the sibling builders, this one has no Gson
 * annotations, and its availability field is itself named is_available.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.backend.util.IndentingPrintWriter;

public class MainMenuMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "main_menu";
    public static final Creator<MainMenuMarketProduct> CREATOR = new ParcelableCreator();

    public MainMenuMarketProduct(String settingId, String productId, String marketId, boolean available) {
        super(settingId, productId, marketId, available);
    }

    public MainMenuMarketProduct(Parcel in) {
        super(in);
    }

    public static class Builder {
        public String settingId;
        public String productId;
        public String marketId;
        /**
         * Treated as a flag in build: exactly 1 means available, and every other value means not
         * available.
         */
        public int is_available;

        public Builder setSettingId(String settingId) {
            this.settingId = settingId;
            return this;
        }

        /**
         * A Builder left untouched yields a product whose three ids are null and which is not
         * available.
         */
        public MainMenuMarketProduct build() {
            return new MainMenuMarketProduct(settingId, productId, marketId, is_available == 1);
        }
    }

    @Override
    public void dump(IndentingPrintWriter w) {
        w.println("MainMenuMarketProduct:");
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
        // Writes settingId, productId, marketId and the 1/0 flag, in the same order the Parcel
        // constructor reads them back.
        super.writeToParcel(dest);
    }

    private static class ParcelableCreator implements Parcelable.Creator<MainMenuMarketProduct> {
        @Override
        public MainMenuMarketProduct createFromParcel(Parcel source) {
            return new MainMenuMarketProduct(source);
        }

        @Override
        public MainMenuMarketProduct[] newArray(int size) {
            return new MainMenuMarketProduct[size];
        }
    }
}
