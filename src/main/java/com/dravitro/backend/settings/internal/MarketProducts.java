/*
 * Wraps a list of one kind of MarketProduct and, once in the constructor, derives lookup maps by
 * product id and by market id plus two summary flags. isAvailable and getMarketId go through
 * getProduct, which reads the product-id map. Equality and hashing depend on the list alone.
 */
package com.dravitro.backend.settings.internal;

import android.text.TextUtils;

import com.dravitro.backend.util.IndentingPrintWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MarketProducts<T extends MarketProduct> {
    public final List<T> products;
    /**
     * transient keeps the derived maps and flags out of Java and Gson serialization, so only
     * products is written.
     */
    public final transient Map<String, T> productMap;
    public final transient Map<String, T> marketMap;
    public final transient boolean anyAvailable;
    public final transient boolean allAvailable;

    public MarketProducts() {
        this(Collections.<T>emptyList());
    }

    /**
     * Takes a raw type; the new instance wraps the other instance's products list again and
     * recomputes every derived field.
     */
    public MarketProducts(MarketProducts products) {
        this(products.products);
    }

    public MarketProducts(List<T> products) {
        // unmodifiableList is a read-only view, so later changes to the caller's list show through
        // products, while the maps and flags keep the values they had at construction.
        this.products = Collections.unmodifiableList(products);
        productMap = Collections.unmodifiableMap(asProductMap(products));
        marketMap = Collections.unmodifiableMap(asMarketMap(products));
        // this.products must already be set here, because isAnyAvailable tests the field's size
        // rather than its argument's.
        this.anyAvailable = isAnyAvailable(products);
        this.allAvailable = isAllAvailable(products);
    }

    public boolean isAvailable(String productId) {
        final T product = getProduct(productId);
        //noinspection SimplifiableIfStatement
        if (product == null) {
            // An unknown product id counts as unavailable, and so does null unless some product
            // has a null id.
            return false;
        }
        return product.available;
    }

    /**
     * Returns the market ID by specified productId or null
     * if there is no product for specified productId or market ID
     * is null for the product.
     */
    public String getMarketId(String productId) {
        final T product = getProduct(productId);
        return product != null ? product.marketId : null;
    }

    public boolean hasMarketId(String productId) {
        // A null market id and an empty one both count as having none.
        return !TextUtils.isEmpty(getMarketId(productId));
    }

    protected T getProduct(String productId) {
        return productMap.get(productId);
    }

    private Map<String, T> asProductMap(List<T> products) {
        final Map<String, T> map = new HashMap<>();
        for (T product : products) {
            if (product != null) {
                // When two products share a product id, the later one in the list replaces the
                // earlier; marketMap does the same for market ids.
                map.put(product.productId, product);
            }
        }
        return map;
    }

    private Map<String, T> asMarketMap(List<T> products) {
        final Map<String, T> map = new HashMap<>();
        for (T product : products) {
            if (product != null) {
                map.put(product.marketId, product);
            }
        }
        return map;
    }

    private boolean isAllAvailable(List<T> collection) {
        boolean result = false;
        // An empty list gives false, not true. For example, [available, unavailable] gives false
        // and [available] gives true.
        if (collection.size() > 0) {
            for (T item : collection) {
                if (!item.available) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    private boolean isAnyAvailable(List<T> collection) {
        boolean result = false;
        // Returns true at the first available item; an empty list gives false.
        if (products.size() > 0) {
            for (T item : collection) {
                if (item.available) {
                    return true;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "MarketProducts{" +
                "products=" + products +
                ", productMap=" + productMap +
                ", marketMap=" + marketMap +
                ", anyAvailable=" + anyAvailable +
                ", allAvailable=" + allAvailable +
                '}';
    }

    public void dump(IndentingPrintWriter w) {
        w.printPairLn("anyAvailable", anyAvailable);
        w.printPairLn("allAvailable", allAvailable);
        w.println("products:");
        w.increaseIndent();
        for (T product : products) {
            product.dump(w);
            w.println();
        }
        w.decreaseIndent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MarketProducts)) return false;
        
        MarketProducts<?> that = (MarketProducts<?>) o;
        
        // Instances of different subclasses with equal lists compare equal.
        return products.equals(that.products);
    }

    @Override
    public int hashCode() {
        return products.hashCode();
    }
}
