/*
 * Checks BillingManager's behaviour as its listener sees it, against PlayStoreStandIn under
 * Robolectric. Each test starts from a connected manager. The listener turns every callback into a
 * short string, and next() issues one request, pumps the main loop until a new string appears, and
 * returns the latest one. PlayStoreStandIn's purchase answer is static, so resetStore restores
 * USER_CANCELED after each test to keep a setting from leaking into the next test.
 */
package com.syviria.gPlay;

import static com.android.vending.billing.PlayStoreStandIn.runMainLoopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private Activity activity;
    private BillingManager manager;
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback records a line in a fixed format; onQuerySkuDetailsFinished writes the
     * response code followed by each SKU, so an OK answer for gem_100 and gem_500 reads "skus 0
     * gem_100 gem_500".
     */
    private final BillingUpdatesListener listener = new BillingUpdatesListener() {
        @Override
        public void onPurchasesSuccess(List<Purchase> normalPurchases) {
            record("success " + normalPurchases.size());
        }

        @Override
        public void onPurchasesCancel() {
            record("cancel");
        }

        @Override
        public void onPurchasesError(int errorCode) {
            record("error " + errorCode);
        }

        @Override
        public void onConsumeFinished(String skuId, String token, int result, int tokenType, String serviceOrderId, int tryConsumeNumber) {
            record("consumed " + skuId + " " + token + " " + result + " " + tokenType + " " + serviceOrderId + " " + tryConsumeNumber);
        }

        @Override
        public void onCacheVerifyPurchaseToken(List<Purchase> list) {
            record("cache " + list.size());
        }

        @Override
        public void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            StringBuilder skus = new StringBuilder();
            for (SkuDetails details : skuDetailsList) {
                skus.append(' ').append(details.getSku());
            }
            record("skus " + billingResult.getResponseCode() + skus);
        }
    };

    /**
     * record and lastEvent lock the test instance, the same monitor that next() uses, because
     * callbacks may come from the library's thread.
     */
    private synchronized void record(String event) {
        events.add(event);
    }

    private synchronized String lastEvent() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The runtime's start: a BillingManager on its Activity, connected to the store. */
    @Before
    public void connect() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreStandIn.install(activity.getApplication());
        manager = new BillingManager(activity, listener);
        // Waits until the response code differs from -1; assertTrue fails the setup if that
        // doesn't happen within ten seconds.
        assertTrue(runMainLoopUntil(() -> manager.getBillingClientResponseCode() != -1));
    }

    @After
    public void resetStore() {
        PlayStoreStandIn.setPurchaseResponseCode(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    private String next(Runnable request) throws InterruptedException {
        int before;
        synchronized (this) {
            // The size is read under the lock before the request, so an event recorded while
            // request.run() executes still ends the wait.
            before = events.size();
        }
        request.run();
        runMainLoopUntil(() -> {
            synchronized (this) {
                return events.size() > before;
            }
        });
        // If no event arrived in time, this returns the previous event (or null), and the caller's
        // assertEquals fails on that stale value.
        return lastEvent();
    }

    @Test
    public void connectsToTheStore() {
        assertEquals(BillingClient.BillingResponseCode.OK, manager.getBillingClientResponseCode());
    }

    @Test
    public void queriesProducts() throws InterruptedException {
        assertEquals("skus 0 gem_100 gem_500", next(() -> manager.querySkuDetailsAsync(Arrays.asList("gem_100", "gem_500"))));
        assertEquals(2, manager.getQuerySkuDetails().size());
        assertEquals("gem_500", manager.getQuerySkuDetails().get(1).getSku());
    }

    @Test
    public void buysAProductThatWasQueried() throws InterruptedException {
        next(() -> manager.querySkuDetailsAsync(Arrays.asList("gem_100")));
        assertEquals("cancel", next(() -> manager.handlePurchase("gem_100")));

        PlayStoreStandIn.setPurchaseResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
        // ITEM_UNAVAILABLE is response code 4 in BillingClient, hence "error 4".
        assertEquals("error 4", next(() -> manager.handlePurchase("gem_100")));

        // The store's purchase carries no signature that the shipped key accepts, so it is refused.
        PlayStoreStandIn.setPurchaseResponseCode(BillingClient.BillingResponseCode.OK);
        assertEquals("success 0", next(() -> manager.handlePurchase("gem_100")));
        assertTrue(manager.getNormalPurchases().isEmpty());

        // Read after the OK purchase was answered; a product that was never queried must add no
        // event at all.
        int told = events.size();
        manager.handlePurchase("never_queried");
        // The always-true condition just idles the main loop once, so any posted callback runs
        // before the counts are compared.
        runMainLoopUntil(() -> true);
        assertEquals(told, events.size());
    }

    @Test
    public void listsUnconsumedPurchases() throws InterruptedException {
        next(() -> manager.querySkuDetailsAsync(Arrays.asList("gem_100")));
        PlayStoreStandIn.setPurchaseResponseCode(BillingClient.BillingResponseCode.OK);
        // This OK purchase leaves an owned, unconsumed purchase in PlayStoreStandIn with an empty
        // signature, and the test expects it to be left out of the cache list, just as the
        // purchase itself was refused.
        next(() -> manager.handlePurchase("gem_100"));

        assertEquals("cache 0", next(() -> manager.queryCachePurchases()));
        assertTrue(manager.getCachePurchases().isEmpty());
    }

    @Test
    public void consumesAndClearsTheRecord() throws InterruptedException {
        // token-1 was never bought, so PlayStoreStandIn answers 8 (ITEM_NOT_OWNED); the 1 and 2
        // are the tokenType and try count passed in, and they come back unchanged.
        assertEquals("consumed gem_100 token-1 8 1 order-1 2",
                next(() -> manager.purConsumeAsync("gem_100", "token-1", "order-1", 1, 2)));
        // The record is erased on the library's thread just after the listener is told.
        assertTrue(runMainLoopUntil(() -> manager.queryunFinishConsume().isEmpty()));
    }

    @Test
    public void unfinishedConsumesSurviveARestart() {
        RequestParm kept = new RequestParm();
        kept.skuID = "gem_100";
        kept.purchaseToken = "token-1";
        kept.serviceOrderId = "order-1";
        RequestParm finished = new RequestParm();
        finished.skuID = "gem_500";
        finished.purchaseToken = "token-2";
        manager.getRequestStatusRecord().writeRecord(kept);
        manager.getRequestStatusRecord().writeRecord(finished);
        // finished has no serviceOrderId; it is written and then deleted, so only kept should
        // remain.
        manager.getRequestStatusRecord().deleteRecord(finished);

        // A fresh BillingManager on the same Activity plays the restart; it reads the same private
        // preferences file, so the kept record is found there.
        List<RequestParm> unfinished = new BillingManager(activity, listener).queryunFinishConsume();
        assertEquals(1, unfinished.size());
        assertEquals("gem_100", unfinished.get(0).skuID);
        assertEquals("token-1", unfinished.get(0).purchaseToken);
        assertEquals("order-1", unfinished.get(0).serviceOrderId);
    }
}
