/*
 * Holds the music-bundle market products read from CRM user settings. The Builder keeps only
 * settings of type music_package, parses each JSON payload with Gson into a product builder, and
 * tags it with the setting id. The list then goes to the inherited MarketProducts constructor.
 * isFree looks up a product by id and reads its free flag. Parceling writes the inherited products
 * list as a typed list, and the Parcel constructor reads it back with the product CREATOR.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.settings.internal.MarketProducts;
import com.dravitro.backend.settings.internal.MusicBundleMarketProduct;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.List;

public class MusicBundleMarketProducts extends MarketProducts<MusicBundleMarketProduct> implements Parcelable {
    public MusicBundleMarketProducts() {
    }

    public MusicBundleMarketProducts(final MusicBundleMarketProducts upgradeMarketProducts) {
        super(upgradeMarketProducts);
    }

    public MusicBundleMarketProducts(final List<MusicBundleMarketProduct> products) {
        super(products);
    }

    @SuppressWarnings("unchecked")
    public MusicBundleMarketProducts(Parcel in) {
        // Reads the list in the form writeToParcel writes it, using
        // MusicBundleMarketProduct.CREATOR for each element.
        super(in.createTypedArrayList(MusicBundleMarketProduct.CREATOR));
    }

    /**
     * Returns false when no product matches the id, and otherwise the product's free flag.
     */
    public boolean isFree(final String preferredProductId) {
        MusicBundleMarketProduct product = getProduct(preferredProductId);
        return product != null && product.free;
    }

    public static class Builder {
        public List<MusicBundleMarketProduct> products;
        private final Gson gson;

        public Builder(final Gson gson) {
            this.gson = gson;
        }

        /**
         * A null array leaves products unchanged, so it stays null if never set. A non-null array
         * starts a new list. Entries with no settings payload or an empty type are skipped.
         */
        public Builder setUserSettings(CrmUserSetting[] settings) {
            if (settings != null) {
                products = new ArrayList<>(settings.length);
                if (settings.length > 0) {
                    for (CrmUserSetting s : settings) {
                        if (s.settings != null && !TextUtils.isEmpty(s.type)) {
                            if ("music_package".equals(s.type)) {
                                // Each music_package payload becomes a builder, gets the setting
                                // id and is built into a product. Other types are ignored.
                                products.add(gson.fromJson(s.settings, MusicBundleMarketProduct.Builder.class).setSettingId(s.id).build());
                            }
                        }
                    }
                }
            }
            return this;
        }

        public MusicBundleMarketProducts build() {
            // Passes the list as it stands, which is null if setUserSettings only ever got null.
            return new MusicBundleMarketProducts(products);
        }
    }

    @Override
    public void dump(IndentingPrintWriter writer) {
        writer.println("MusicBundleMarketProducts:");
        writer.increaseIndent();
        {
            super.dump(writer);
        }
        writer.decreaseIndent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copies the inherited products into a new ArrayList and writes it as a typed list, the
        // only data in the parcel.
        dest.writeTypedList(new ArrayList(products));
    }

    public static final Parcelable.Creator<MusicBundleMarketProducts> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Parcelable.Creator<MusicBundleMarketProducts> {

        public MusicBundleMarketProducts createFromParcel(Parcel in) {
            return new MusicBundleMarketProducts(in);
        }

        public MusicBundleMarketProducts[] newArray(int size) {
            return new MusicBundleMarketProducts[size];
        }
    }
}
