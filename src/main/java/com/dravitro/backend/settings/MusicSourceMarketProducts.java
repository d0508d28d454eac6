/*
 * Holds the market products parsed from "music_source" user settings and answers questions about
 * the "device_library" product, with Android Parcel support so the collection can be passed
 * between components. The nested Builder parses each matching setting's JSON with the supplied
 * Gson and tags it with the setting id. build() then passes the resulting list to the superclass
 * constructor. writeToParcel and the Parcel constructor must mirror each other: one writes the
 * superclass products list as a typed list, the other reads it back with
 * MusicSourceMarketProduct.CREATOR.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.settings.internal.MarketProducts;
import com.dravitro.backend.settings.internal.MusicSourceMarketProduct;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.List;

public class MusicSourceMarketProducts extends MarketProducts<MusicSourceMarketProduct>
        implements Parcelable {
    /**
     * Both device-library accessors pass this same product id to the superclass lookups, so they
     * always query the same product.
     */
    private static final String PRODUCT_ID_DEVICE_LIBRARY = "device_library";

    public MusicSourceMarketProducts() {}

    public MusicSourceMarketProducts(MusicSourceMarketProducts other) {
        super(other);
    }

    public MusicSourceMarketProducts(List<MusicSourceMarketProduct> updates) {
        super(updates);
    }

    public MusicSourceMarketProducts(Parcel in) {
        super(in.createTypedArrayList(MusicSourceMarketProduct.CREATOR));
    }

    public String getMusicFromDeviceMarketId() {
        return getMarketId(PRODUCT_ID_DEVICE_LIBRARY);
    }

    public boolean isMusicFromDeviceAvailable() {
        return isAvailable(PRODUCT_ID_DEVICE_LIBRARY);
    }

    @Override
    public void dump(IndentingPrintWriter writer) {
        // The header is printed before indenting so the superclass dump lines appear nested
        // beneath it. The increase and decrease calls must stay paired, or later dump output keeps
        // the extra indent.
        writer.println("MusicSourceMarketProducts:");
        writer.increaseIndent();
        super.dump(writer);
        writer.decreaseIndent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a copy of the superclass products list. The Parcel constructor reads it back with
        // MusicSourceMarketProduct.CREATOR, so the element type used on both sides must match.
        dest.writeTypedList(new ArrayList<>(products));
    }

    public static final Creator<MusicSourceMarketProducts> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Creator<MusicSourceMarketProducts> {
        @Override
        public MusicSourceMarketProducts createFromParcel(Parcel source) {
            return new MusicSourceMarketProducts(source);
        }

        @Override
        public MusicSourceMarketProducts[] newArray(int size) {
            return new MusicSourceMarketProducts[size];
        }
    }

    public static class Builder {
        /**
         * Stays null until setUserSettings receives a non-null array, and build() passes it to the
         * constructor as it is.
         */
        public List<MusicSourceMarketProduct> products;
        private final Gson gson;

        public Builder(Gson gson) {
            this.gson = gson;
        }

        /**
         * Each call with a non-null array starts a fresh list, so a second call discards the first
         * result, while a null array leaves the previous list untouched. Settings with a null JSON
         * body or another type are skipped. For example, given three settings of which one is
         * typed "music_source", the list ends up with one product.
         */
        public Builder setUserSettings(CrmUserSetting[] settings) {
            if (settings != null) {
                products = new ArrayList<>(settings.length);
                if (settings.length > 0) {
                    for (CrmUserSetting setting : settings) {
                        if (setting.settings != null && !TextUtils.isEmpty(setting.type)
                                && "music_source".equals(setting.type)) {
                            products.add(gson.fromJson(setting.settings,
                                    MusicSourceMarketProduct.Builder.class)
                                    .setSettingId(setting.id)
                                    .build());
                        }
                    }
                }
            }
            return this;
        }

        public MusicSourceMarketProducts build() {
            return new MusicSourceMarketProducts(products);
        }
    }
}
