/*
 * Defines the data every market product shares: a setting id, a product id, a market id and an
 * availability flag, all final once set. Subclasses add their setting type, Builder and CREATOR,
 * and reuse the Parcel constructor and writeToParcel, which must stay in step field by field.
 * equals and hashCode use the same four fields, so products compare by value.
 */
package com.dravitro.backend.settings.internal;

import android.os.Parcel;

import com.dravitro.backend.util.IndentingPrintWriter;

public abstract class MarketProduct {
    public final String settingId;
    public final String productId;
    public final String marketId;
    public final boolean available;

    public MarketProduct(String settingId, String productId, String marketId, boolean available) {
        this.settingId = settingId;
        this.productId = productId;
        this.marketId = marketId;
        this.available = available;
    }

    /**
     * Package-private. It reads in the same order writeToParcel writes, and any stored int other
     * than 1 reads as false.
     */
    MarketProduct(Parcel in) {
        this.settingId = in.readString();
        this.productId = in.readString();
        this.marketId = in.readString();
        this.available = in.readInt() == 1;
    }

    @Override
    public String toString() {
        return "MarketProduct{" +
                "settingId='" + settingId + '\'' +
                ", productId='" + productId + '\'' +
                ", marketId='" + marketId + '\'' +
                ", available=" + available +
                '}';
    }

    public void dump(IndentingPrintWriter w) {
        w.printPairLn("settingId", settingId);
        w.printPairLn("productId", productId);
        w.printPairLn("marketId", marketId);
        // No line break follows the last pair; callers such as MarketProducts.dump end the line
        // themselves.
        w.printPair("available", available);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The check uses instanceof rather than the exact class, so products of two different
        // subclasses with equal four fields are equal.
        if (!(o instanceof MarketProduct)) return false;

        MarketProduct that = (MarketProduct) o;

        if (available != that.available) return false;
        if (marketId != null ? !marketId.equals(that.marketId) : that.marketId != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        return settingId != null ? settingId.equals(that.settingId) : that.settingId == null;

    }

    @Override
    public int hashCode() {
        int result = settingId != null ? settingId.hashCode() : 0;
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (marketId != null ? marketId.hashCode() : 0);
        // Example: with all three ids null and available true, the result is ((0*31+0)*31+0)*31+1
        // = 1.
        result = 31 * result + (available ? 1 : 0);
        return result;
    }

    @SuppressWarnings("SameReturnValue")
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(this.settingId);
        dest.writeString(this.productId);
        dest.writeString(this.marketId);
        dest.writeInt(this.available ? 1 : 0);
    }
}
