/*
 * Checks in-app billing against a store billing service that is installed before each test, and
 * against the server object from DeviceTest. It covers what a sync reports as purchased, and the
 * prices and locks the sync stores. It also checks that a purchase whose signature does not verify
 * is refused, both by the sync and by the app's own billing helper. The store is installed in
 * setUp, because the billing code finds it by binding with an intent.
 */
package com.dravitro.smartalarm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.util.Base64;

import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.smartalarm.app.BillingHelperFactory;
import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.standin.StoreBillingService;

import org.junit.Before;
import org.junit.Test;

public class BillingTest extends DeviceTest {

    /**
     * Purchase data for the full sleep mode; it is used both for the report to the store service
     * and for the activity result.
     */
    private static final String FULL_MODE = "{\"productId\":\"sleep_mode_full\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";

    @Before
    public void setUp() throws Exception {
        SyncSupport.installStore(app);
    }

    /**
     * Reads the purchased_inapps string stored for the first customer. It throws if that attribute
     * is missing, so the refusal test checks for the key directly instead of calling this.
     */
    private String purchasedInapps() {
        String customer = server.attributes.keySet().iterator().next();
        return server.attributes.get(customer).get("purchased_inapps").get("string_value").getAsString();
    }

    @Test
    public void syncRestoresNoPurchasesAndStoresBundlePrices() throws Exception {
        SyncSupport.sync(SyncSupport.backendSync());

        assertEquals("", purchasedInapps());
        MusicBundle piano = MusicBundles.queryByProductId(app.getContentResolver(), "piano_dreams");
        assertEquals("$0.99", piano.price);
    }

    @Test
    public void locksFollowTheServedSettingsAndListenersHearOfChanges() throws Exception {
        MarketProducts2 products = new MarketProducts2(app);
        // A one-element array lets the anonymous listener count changes, because an anonymous
        // class can only capture effectively final locals.
        final int[] changes = {0};
        products.addListener(new MarketProducts2.OnConfigChangedListener() {
            @Override
            public void onConfigChanged() {
                changes[0]++;
            }
        });
        products.start();
        // Before any sync the calculated-alarm mode counts as unavailable; the served settings
        // unlock it, while FULL stays locked behind its product id.
        assertTrue(products.isTrackUnavailable(SleepMode.CALCULATED_ALARM));

        SyncSupport.sync(SyncSupport.backendSync());

        assertTrue(changes[0] > 0);
        assertFalse(products.isTrackUnavailable(SleepMode.CALCULATED_ALARM));
        assertTrue(products.isTrackUnavailable(SleepMode.FULL));
        assertEquals("sleep_mode_full", products.getTrackMarketId(SleepMode.FULL));
        assertTrue(products.isDeviceMusicLocked());
        assertEquals("music_from_device", products.getDeviceMusicMarketId());
        MusicBundle piano = MusicBundles.queryByProductId(app.getContentResolver(), "piano_dreams");
        assertTrue(products.isBundleUnavailable(piano));
        assertFalse(products.isBundleUnpurchasable(piano));
    }

    @Test
    public void purchasesWithoutTheStoresSignatureAreRefused() throws Exception {
        // Base64 of arbitrary text, which cannot be a valid store signature for FULL_MODE.
        String forged = Base64.encodeToString("forged".getBytes(), Base64.NO_WRAP);
        StoreBillingService.reportPurchase(FULL_MODE, forged);
        SyncSupport.sync(SyncSupport.backendSync());
        assertFalse(server.attributes.values().iterator().next().containsKey("purchased_inapps"));

        // The app's own helper, with the key it ships, refuses the purchase too.
        try {
            // A result code of -1 is Android's RESULT_OK, so the helper goes on to verify the
            // signature; it must throw rather than accept, with the response code it uses for the
            // refusal.
            BillingHelperFactory.createBillingHelper(app).handleActivityResult("inapp", -1, result(FULL_MODE, forged));
            fail("a purchase without the store's signature must be refused");
        } catch (IabException e) {
            assertEquals(-1003, e.getResult().getResponse());
        }
    }

    /**
     * Builds the extras the helper reads from a purchase activity result: response code 0 plus the
     * given data and signature.
     */
    private static Intent result(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
