/*
 * Holds one market product of the "music_source" setting type, built from a Builder or read from a
 * Parcel. The Builder holds raw values, including the availability as an int under the
 * is_available key, and build converts it. Parceling, equality and dumping come from
 * MarketProduct, with a class-name header added.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.util.IndentingPrintWriter;

public class MusicSourceMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "music_source";
    /**
     * Android requires this exact name to recreate instances from a Parcel.
     */
    public static final Creator<MusicSourceMarketProduct> CREATOR = new ParcelableCreator();
    
    public MusicSourceMarketProduct(String settingId, String productId, String marketId, boolean available) {
        super(settingId, productId, marketId, available);
    }

    public MusicSourceMarketProduct(Parcel in) {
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

        public MusicSourceMarketProduct build() {
            // Exactly 1 becomes true; 0 or any other value becomes false.
            return new MusicSourceMarketProduct(settingId, productId, marketId, available == 1);
        }
    }
    
    @Override
    public void dump(IndentingPrintWriter w) {
        w.println("MusicSourceMarketProduct:");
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
        // The flags argument is ignored; this writes the four base fields in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest);
    }

    private static class ParcelableCreator implements Parcelable.Creator<MusicSourceMarketProduct> {

        @Override
        public MusicSourceMarketProduct createFromParcel(Parcel source) {
            return new MusicSourceMarketProduct(source);
        }

        @Override
        public MusicSourceMarketProduct[] newArray(int size) {
            return new MusicSourceMarketProduct[size];
        }
    }
}
