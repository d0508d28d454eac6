/*
 * Holds the main-menu market products read from CRM user settings. The Builder keeps only settings
 * of type main_menu, parses each JSON payload with Gson into a product builder, and tags it with
 * the setting id. The list then goes to the inherited MarketProducts constructor, and the upgrade
 * helpers look up the product with id upgrade in it. Parceling writes the inherited products list
 * as a typed list, and the Parcel constructor reads it back with the product CREATOR.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.settings.internal.MainMenuMarketProduct;
import com.dravitro.backend.settings.internal.MarketProducts;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.List;

public class MainMenuMarketProducts extends MarketProducts<MainMenuMarketProduct> implements Parcelable {
    /**
     * Product id queried by both upgrade helpers.
     */
    private static final String PRODUCT_ID_UPGRADE = "upgrade";

    public MainMenuMarketProducts() {
    }

    public MainMenuMarketProducts(final MainMenuMarketProducts upgradeMarketProducts) {
        super(upgradeMarketProducts);
    }

    public MainMenuMarketProducts(final List<MainMenuMarketProduct> products) {
        super(products);
    }

    @SuppressWarnings("unchecked")
    public MainMenuMarketProducts(Parcel in) {
        // Reads the list in the form writeToParcel writes it, using MainMenuMarketProduct.CREATOR
        // for each element.
        super(in.createTypedArrayList(MainMenuMarketProduct.CREATOR));
    }

    public String getUpgradeMarketId() {
        return getMarketId(PRODUCT_ID_UPGRADE);
    }

    @SuppressWarnings("unused")
    public boolean isUpgradeAvailable() {
        return isAvailable(PRODUCT_ID_UPGRADE);
    }

    public static class Builder {
        public List<MainMenuMarketProduct> products;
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
                            if ("main_menu".equals(s.type)) {
                                // Each main_menu payload becomes a builder, gets the setting id
                                // and is built into a product. Other types are ignored.
                                products.add(gson.fromJson(s.settings, MainMenuMarketProduct.Builder.class).setSettingId(s.id).build());
                            }
                        }
                    }
                }
            }
            return this;
        }

        public MainMenuMarketProducts build() {
            // Passes the list as it stands, which is null if setUserSettings only ever got null.
            return new MainMenuMarketProducts(products);
        }
    }

    @Override
    public void dump(IndentingPrintWriter writer) {
        writer.println("MainMenuMarketProducts:");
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

    public static final Parcelable.Creator<MainMenuMarketProducts> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Parcelable.Creator<MainMenuMarketProducts> {

        public MainMenuMarketProducts createFromParcel(Parcel in) {
            return new MainMenuMarketProducts(in);
        }

        public MainMenuMarketProducts[] newArray(int size) {
            return new MainMenuMarketProducts[size];
        }
    }
}
