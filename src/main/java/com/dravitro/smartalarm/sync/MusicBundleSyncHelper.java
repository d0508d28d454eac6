/*
 * Refreshes the stored prices of local music bundles from the in-app billing service.
 * syncMusicBundles waits for billing setup, then buildBundleOperations reads the market products
 * from the backend user config and pairs each one with a local bundle by product id.
 * SkuDetailsLoader and SkuBatch query prices in fixed-size batches and write them into the pairs,
 * and only bundles whose values changed become update operations. Those updates are applied as one
 * batch followed by one change notification. The billing helper is disposed at the end of every
 * sync call.
 */
package com.dravitro.smartalarm.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.settings.MusicBundleMarketProducts;
import com.dravitro.backend.settings.internal.MusicBundleMarketProduct;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.IabHelper;
import com.dravitro.library.inappbilling.google.IabResult;
import com.dravitro.library.inappbilling.google.IabService;
import com.dravitro.library.inappbilling.google.SkuDetails;
import com.dravitro.smartalarm.app.BillingHelperFactory;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.sync.SyncAdapter.SyncParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class MusicBundleSyncHelper {
    private static final String TAG = MusicBundleSyncHelper.class.getSimpleName();

    private final Context context;
    /**
     * Written by the setup callback and read by the sync thread after the latch is released, which
     * is why it is volatile.
     */
    private volatile boolean setupSucceeded;
    private final IabService billingHelper;

    /**
     * Each instance creates its own billing helper, and that helper is disposed in the finally
     * block of syncMusicBundles.
     */
    public MusicBundleSyncHelper(Context context) {
        this.context = context;
        billingHelper = BillingHelperFactory.createBillingHelper(context);
        billingHelper.setDebugLogging(false);
    }

    private static boolean isSyncNotNeeded(SyncParams params) {
        return params.initialize || params.upload || !params.force
                || !params.enableFetchBackendSetting;
    }

    public void syncMusicBundles(SyncParams params, SyncResult syncResult) {
        if (isSyncNotNeeded(params)) return;
        try {
            long start = System.currentTimeMillis();
            Log.i(TAG, "Performing sync");

            // The billing setup reports its result through a callback; the latch turns that into a
            // blocking wait on the sync thread.
            final CountDownLatch latch = new CountDownLatch(1);

            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    setupSucceeded = result.isSuccess();
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.e(null, null, e);
            }

            // When setup fails, the method returns without touching the database, and the finally
            // block still disposes the helper.
            if (!setupSucceeded) {
                Log.v(TAG, "Iab setup successful.");
                return;
            }

            final ContentResolver resolver = context.getContentResolver();
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            final ArrayList<Uri> updated_dirs = new ArrayList<>();

            if (params.enableFetchBackendSetting) {
                ArrayList<ContentProviderOperation> music_bundle_ops
                        = buildBundleOperations(resolver);
                if (music_bundle_ops.size() > 0) {
                    updated_dirs.add(MusicBundles.contentUri);
                    operations.addAll(music_bundle_ops);
                }
            }

            // The batch is applied only when at least one bundle changed; the rows were written
            // without notification, so each touched directory gets one notifyChange afterwards.
            if (operations.size() > 0) {
                resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);
                for (Uri updated_dir : updated_dirs) {
                    SqlArguments.notifyChange(context, updated_dir);
                }
            }

            long time = System.currentTimeMillis() - start;
            Log.d(TAG, "Remote sync took " + time + "ms");
            // One update and one entry are counted per successful run, regardless of how many
            // bundle rows changed.
            syncResult.stats.numUpdates += 1;
            syncResult.stats.numEntries++;
        } catch (IabException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Iab error: " + e.toString(), e);
        } catch (RemoteException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString(), e);
            syncResult.databaseError = true;
        } finally {
            billingHelper.dispose();
        }
    }

    /**
     * Market products without a matching local bundle are dropped, prices are fetched for the
     * rest, and an update is built only when the rebuilt bundle differs from the stored one. Each
     * update also stamps date_modified with the current time and uses a URI that suppresses
     * per-row notification.
     */
    private ArrayList<ContentProviderOperation> buildBundleOperations(ContentResolver resolver) throws Exception {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        BackendUserConfig userConfig = new BackendUserConfig(prefs);
        MusicBundleMarketProducts marketProducts = userConfig.getMusicBundleMarketProducts();

        if (!marketProducts.products.isEmpty()) {
            List<MusicBundleProductItem> productItems = new ArrayList<>();
            for (MusicBundleMarketProduct marketProduct : marketProducts.products) {
                MusicBundle musicBundle = MusicBundles.queryByProductId(resolver,
                        marketProduct.productId);
                if (musicBundle != null) {
                    productItems.add(new MusicBundleProductItem(marketProduct, musicBundle));
                }
            }
            if (!productItems.isEmpty()) {
                // The 20-slot array is the reusable buffer that SkuBatch fills; batches are
                // flushed before it overflows.
                new SkuDetailsLoader<MusicBundleProductItem>(billingHelper,
                        new MusicBundleProductItem[20])
                        .fetchSkuDetails(productItems);

                for (MusicBundleProductItem productItem : productItems) {
                    MusicBundle current = productItem.bundle;
                    MusicBundle newBundle = new MusicBundle.MusicBundleBuilder(current)
                            .setPrice(productItem.price)
                            .build();
                    ContentValues values = newBundle.toChangedValues(current);
                    if (values.size() != 0) {
                        operations.add(ContentProviderOperation.newUpdate(SqlArguments.withoutNotify(newBundle.getUri()))
                                .withValues(values)
                                .withValue("date_modified", System.currentTimeMillis())
                                .build());
                    }
                }
            }
        }

        return operations;
    }

    /**
     * Pairs a backend market product with its local bundle; price stays null until a returned SKU
     * detail matches the product's market id.
     */
    private static final class MusicBundleProductItem implements SkuItem {
        final MusicBundleMarketProduct product;
        final MusicBundle bundle;
        String price;

        private MusicBundleProductItem(MusicBundleMarketProduct product, MusicBundle bundle) {
            this.product = product;
            this.bundle = bundle;
        }

        @Override
        public String getSkuId() {
            return product.marketId;
        }

        @Override
        public void setPrice(String price) {
            this.price = price;
        }
    }

    /**
     * The two operations the SKU loader needs: the id to query and a place to store the returned
     * price.
     */
    private interface SkuItem {

        String getSkuId();

        void setPrice(String price);
    }

    /**
     * Queries sku details for the given items in batches.
     *
     * @param <T> the item type
     */
    private static class SkuDetailsLoader<T extends SkuItem> {

        private final IabService billingHelper;
        /**
         * Buffer array handed to SkuBatch, which fills and clears it between queries.
         */
        private final T[] items;

        private SkuDetailsLoader(IabService helper, T[] items) {
            this.billingHelper = helper;
            this.items = items;
        }

        /**
         * Adds items to the batch and queries whenever it is full, then queries whatever remains.
         * With the 20-slot buffer a batch is full after 19 items, so 45 items give queries of 19,
         * 19 and 7 ids.
         */
        public void fetchSkuDetails(List<T> items) throws Exception {
            SkuBatch<T> skuBatch = new SkuBatch<>(this.items);

            for (T myItem : items) {
                skuBatch.add(myItem);
                if (skuBatch.isFull()) {
                    ArrayList<String> skuIds = skuBatch.collectSkuIds();
                    applySkuDetails(items, skuIds);
                }
            }

            ArrayList<String> skuIds = skuBatch.collectSkuIds();
            applySkuDetails(items, skuIds);
        }

        /**
         * Each query's results are matched against the whole item list, not just the current
         * batch; items with no matching detail keep their earlier price, and the first matching
         * detail wins.
         */
        private void applySkuDetails(List<T> items, ArrayList<String> skuIds) throws IabException {
            SkuDetails[] skuDetails = billingHelper.querySkuDetails("inapp", skuIds);

            for (T item : items) {
                for (SkuDetails skuDetail : skuDetails) {
                    if (skuDetail.getProductId().equals(item.getSkuId())) {
                        item.setPrice(skuDetail.getPrice());
                        break;
                    }
                }
            }
        }

    }

    /**
     * Fixed-size batch of items whose sku ids are collected for a single sku details query.
     *
     * @param <T> the item type
     */
    private static final class SkuBatch<T extends SkuItem> {
        /**
         * Number of filled slots, which is also the index for the next add.
         */
        private int count = 0;
        private final T[] items;

        private SkuBatch(T[] items) {
            this.items = items;
            this.count = 0;
        }

        public void add(T item) {
            // Relies on callers checking isFull after each add so that count stays below the array
            // length.
            items[count] = item;
            count++;
        }

        public boolean isFull() {
            // Full one slot before the array is completely used: with length 20 this is true once
            // 19 items are stored.
            return count + 1 == items.length;
        }

        /**
         * Null slots and empty SKU ids are skipped, then the count and every slot are cleared so
         * the same array can hold the next batch.
         */
        private ArrayList<String> collectSkuIds() {
            ArrayList<String> skuIds = new ArrayList<>();
            for (SkuItem item : items) {
                if (item != null) {
                    String skuId = item.getSkuId();
                    if (!TextUtils.isEmpty(skuId)) {
                        skuIds.add(skuId);
                    }
                }
            }
            // reset
            count = 0;
            Arrays.fill(items, null);
            return skuIds;
        }
    }

}
