/*
 * Holds one market product of the "music_package" setting type and adds a free flag to the four
 * base fields. The flag travels through the Builder as an int, into the constructor as a boolean,
 * and through the Parcel as 1 or 0, written after the base fields.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.util.IndentingPrintWriter;

public class MusicBundleMarketProduct extends MarketProduct implements Parcelable {
    public static final String SETTING_TYPE = "music_package";
    public static final Creator<MusicBundleMarketProduct> CREATOR = new ParcelableCreator();
    /**
     * Not part of equals, hashCode or dump, which come from MarketProduct and cover only the base
     * fields.
     */
    public final boolean free;

    public MusicBundleMarketProduct(String settingId, String productId, String marketId, boolean available, boolean free) {
        super(settingId, productId, marketId, available);
        this.free = free;
    }

    public MusicBundleMarketProduct(Parcel in) {
        super(in);
        // Must be read after super(in) has consumed the four base fields, mirroring writeToParcel,
        // which writes free last.
        this.free = in.readInt() == 1;
    }

    public static class Builder {
        public String settingId;
        public String productId;
        public String marketId;
        @SerializedName("is_available")
        public int available;
        @SerializedName("free")
        public int free = 0;

        public Builder setSettingId(String settingId) {
            this.settingId = settingId;
            return this;
        }

        public MusicBundleMarketProduct build() {
            return new MusicBundleMarketProduct(settingId, productId, marketId, available == 1, free == 1);
        }
    }
    
    @Override
    public void dump(IndentingPrintWriter w) {
        w.println("MusicBundleMarketProduct:");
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
        dest.writeInt(this.free ? 1 : 0);
    }

    private static class ParcelableCreator implements Parcelable.Creator<MusicBundleMarketProduct> {
        @Override
        public MusicBundleMarketProduct createFromParcel(Parcel source) {
            return new MusicBundleMarketProduct(source);
        }

        @Override
        public MusicBundleMarketProduct[] newArray(int size) {
            return new MusicBundleMarketProduct[size];
        }
    }
}
