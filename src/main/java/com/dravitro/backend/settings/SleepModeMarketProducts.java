/*
 * Holds market products parsed from "sleep_mode" user settings, with Android Parcel support so the
 * collection can be passed between components. The nested Builder parses each matching setting's
 * JSON with the supplied Gson and tags it with the setting id. build() then passes the resulting
 * list to the superclass constructor. writeToParcel and the Parcel constructor mirror each other:
 * one writes the superclass products list as a typed list, the other reads it back with
 * SleepModeMarketProduct.CREATOR.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.settings.internal.MarketProducts;
import com.dravitro.backend.settings.internal.SleepModeMarketProduct;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.List;

public class SleepModeMarketProducts extends MarketProducts<SleepModeMarketProduct>
        implements Parcelable {
    public SleepModeMarketProducts() {}

    public SleepModeMarketProducts(SleepModeMarketProducts other) {
        super(other);
    }

    public SleepModeMarketProducts(List<SleepModeMarketProduct> updates) {
        super(updates);
    }

    public SleepModeMarketProducts(Parcel in) {
        super(in.createTypedArrayList(SleepModeMarketProduct.CREATOR));
    }

    @Override
    public void dump(IndentingPrintWriter writer) {
        writer.println("SleepModeMarketProducts:");
        writer.increaseIndent();
        // super.dump runs between the indent calls so its lines nest under the header. The two
        // calls must stay paired.
        super.dump(writer);
        writer.decreaseIndent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copies the superclass list before writing. The element type must match the CREATOR used
        // by the Parcel constructor.
        dest.writeTypedList(new ArrayList<>(products));
    }

    public static final Creator<SleepModeMarketProducts> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Creator<SleepModeMarketProducts> {
        @Override
        public SleepModeMarketProducts createFromParcel(Parcel source) {
            return new SleepModeMarketProducts(source);
        }

        @Override
        public SleepModeMarketProducts[] newArray(int size) {
            return new SleepModeMarketProducts[size];
        }
    }

    public static class Builder {
        /**
         * Null until setUserSettings gets a non-null array, and build() passes whatever it holds.
         */
        public List<SleepModeMarketProduct> products;
        private final Gson gson;

        public Builder(Gson gson) {
            this.gson = gson;
        }

        /**
         * Each call with a non-null array starts a fresh list, so earlier results are discarded,
         * while a null array keeps the old list. Settings with a null JSON body or another type
         * are skipped. For example, of two settings typed "sleep_mode" and "alert", only the first
         * becomes a product.
         */
        public Builder setUserSettings(CrmUserSetting[] settings) {
            if (settings != null) {
                products = new ArrayList<>(settings.length);
                if (settings.length > 0) {
                    for (CrmUserSetting setting : settings) {
                        if (setting.settings != null && !TextUtils.isEmpty(setting.type)
                                && "sleep_mode".equals(setting.type)) {
                            products.add(gson.fromJson(setting.settings,
                                    SleepModeMarketProduct.Builder.class)
                                    .setSettingId(setting.id)
                                    .build());
                        }
                    }
                }
            }
            return this;
        }

        public SleepModeMarketProducts build() {
            return new SleepModeMarketProducts(products);
        }
    }
}
