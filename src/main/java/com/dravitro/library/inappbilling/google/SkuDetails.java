/*
 * Holds one product's details, parsed from the JSON text passed in, and makes them Parcelable. The
 * public constructor reads every key with optString or optDouble, so a missing key becomes an
 * empty string or NaN instead of an error; only text that is not valid JSON throws. The parcel
 * constructor and writeToParcel must list the fields in the same order. priceAmountMicros holds
 * the amount divided by one million, which is the price in currency units.
 */
package com.dravitro.library.inappbilling.google;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements Parcelable {

    public static final Creator<SkuDetails> CREATOR = new SkuDetailsCreator();

    String itemType;
    String type;
    String price;
    double priceAmountMicros;
    String priceCurrencyCode;
    String title;
    String description;
    String json;
    String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        // Converts micros to units: 1990000 becomes 1.99. A missing key gives NaN, and NaN divided
        // by a million is still NaN.
        priceAmountMicros = o.optDouble("price_amount_micros")/1000000;
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * Reads in exactly the order writeToParcel writes: itemType, productId, type, price, amount,
     * currency code, title, description, json.
     */
    private SkuDetails(Parcel parcel) {
        itemType = parcel.readString();
        productId = parcel.readString();
        type = parcel.readString();
        price = parcel.readString();
        priceAmountMicros = parcel.readDouble();
        priceCurrencyCode = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        json = parcel.readString();
    }

    public String getProductId() { return productId; }
    public String getPrice() { return price; }
    public double getPriceAmount() { return priceAmountMicros; }
    /**
     * Multiplies units by 100 and truncates toward zero rather than rounding: 4.5 gives 450, 1.005
     * gives 100, and NaN from a missing price gives 0.
     */
    public long getPriceInCents() { return (long) (getPriceAmount() * 100); }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public String getTitle() { return title; }

    @Override
    public String toString() {
        // Shows the raw JSON text rather than the parsed fields.
        return "SkuDetails:" + json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(itemType);
        parcel.writeString(productId);
        parcel.writeString(type);
        parcel.writeString(price);
        parcel.writeDouble(priceAmountMicros);
        parcel.writeString(priceCurrencyCode);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(json);
    }

    /**
     * Raw Creator whose methods hand off to typed helpers; createFromParcel builds the object
     * through the private parcel constructor.
     */
    private static class SkuDetailsCreator implements Creator {

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public SkuDetails fromParcel(Parcel parcel) {
            return new SkuDetails(parcel);
        }

        public SkuDetails[] createArray(int size) {
            return new SkuDetails[size];
        }
    }
}
