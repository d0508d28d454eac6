/*
 * Tracks the ids of in-app products the user has bought, read from the "purchased_inapps" CRM user
 * attribute, and builds attribute operations that add or drop one id. setUserAttributes fills the
 * list that buildUserAttributeOps consults for removals. Removals therefore only take effect after
 * attributes have been loaded. The list travels through a Parcel as a plain string list.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravitro.backend.attributes.ProductPurchasedUserAttribute;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductPurchases implements Parcelable {
    private List<String> purchaseIds = new ArrayList<>();

    public ProductPurchases() {}

    public ProductPurchases(ProductPurchases productPurchases) {
        purchaseIds = new ArrayList<>(productPurchases.purchaseIds);
    }

    public ProductPurchases(Parcel in) {
        purchaseIds = in.createStringArrayList();
    }

    /**
     * A null or empty array leaves the current ids unchanged. If several attributes carry this
     * name, the last one in the array wins. ProductPurchasedUserAttribute.getAsArray splits the
     * stored string into ids.
     */
    public void setUserAttributes(CrmUserAttribute[] attributes) {
        if (attributes != null && attributes.length > 0) {
            for (CrmUserAttribute attr : attributes) {
                if ("purchased_inapps".equals(attr.name)) {
                    String ids = attr.value.stringValue;
                    purchaseIds = Arrays.asList(ProductPurchasedUserAttribute.getAsArray(ids));
                }
            }
        }
    }

    /**
     * Code 0 yields an add operation no matter what the current list holds. Codes 1 and 2 yield
     * one set operation carrying the list without productId: with ids [a, b, c] and productId b,
     * the value is built from [a, c]. When productId is not in the list, or the code is anything
     * else, the result is an empty array rather than null.
     */
    public CrmUserAttributeOp[] buildUserAttributeOps(String productId, int operations) {
        CrmUserAttributeOp[] ops = null;
        switch (operations) {
            case 0:
                ProductPurchasedUserAttribute pAttr = new ProductPurchasedUserAttribute();
                ops = new CrmUserAttributeOp[]{pAttr.add(productId).build()};
                break;
            case 1:
            case 2:
                // Rewrite the whole attribute without the removed product
                if (purchaseIds.contains(productId)) {
                    List<String> values = new ArrayList<>(purchaseIds.size());
                    for (String id : purchaseIds) {
                        // Every occurrence of productId is dropped, so duplicates of it disappear
                        // together.
                        if (!TextUtils.equals(id, productId)) {
                            values.add(id);
                        }
                    }
                    String value = ProductPurchasedUserAttribute.buildValue(values);
                    ProductPurchasedUserAttribute setAttr = new ProductPurchasedUserAttribute();
                    ops = new CrmUserAttributeOp[]{setAttr.set(value).build()};
                }
                break;
        }
        if (ops == null) {
            ops = new CrmUserAttributeOp[0];
        }
        return ops;
    }

    /**
     * Prints one id per line, indented beneath the header.
     */
    public void dump(IndentingPrintWriter writer) {
        writer.println("ProductPurchases:");
        writer.increaseIndent();
        for (String id : purchaseIds) {
            writer.print(id);
            writer.println();
        }
        writer.decreaseIndent();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProductPurchases{");
        sb.append("purchaseIds=").append(purchaseIds);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads this back with createStringArrayList.
        dest.writeStringList(purchaseIds);
    }

    public static final Creator<ProductPurchases> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Creator<ProductPurchases> {
        @Override
        public ProductPurchases createFromParcel(Parcel source) {
            return new ProductPurchases(source);
        }

        @Override
        public ProductPurchases[] newArray(int size) {
            return new ProductPurchases[size];
        }
    }
}
