/*
 * Drives one BillingManager session end to end under Robolectric against PlayStoreStandIn and
 * prints each listener callback. The runtime listener counts its answers. waitForAnswer issues a
 * request, then pumps the main loop until that count rises, so each step starts only after the
 * previous one was answered. Every step comes after the connection wait, and the products are
 * queried before they are bought.
 */
package com.syviria.gPlay;

import static com.android.vending.billing.PlayStoreStandIn.runMainLoopUntil;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays a game runtime's part on a Robolectric Activity, against the Play Store stand-in in stubs/.
 * Run it with: mvn -B test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    /**
     * Counts listener calls; it is atomic because the test thread reads it while callbacks may run
     * on another thread.
     */
    private final AtomicInteger answers = new AtomicInteger();

    private final BillingUpdatesListener runtime = new BillingUpdatesListener() {
        @Override
        public void onPurchasesSuccess(List<Purchase> normalPurchases) {
            answer("onPurchasesSuccess " + normalPurchases);
        }

        @Override
        public void onPurchasesCancel() {
            answer("onPurchasesCancel");
        }

        @Override
        public void onPurchasesError(int errorCode) {
            answer("onPurchasesError " + errorCode);
        }

        @Override
        public void onConsumeFinished(String skuId, String token, int result, int tokenType, String serviceOrderId, int tryConsumeNumber) {
            answer("onConsumeFinished sku=" + skuId + " token=" + token + " result=" + result + " tokenType=" + tokenType
                    + " serviceOrderId=" + serviceOrderId + " try=" + tryConsumeNumber);
        }

        @Override
        public void onCacheVerifyPurchaseToken(List<Purchase> list) {
            answer("onCacheVerifyPurchaseToken " + list);
        }

        @Override
        public void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            answer("onQuerySkuDetailsFinished " + billingResult.getResponseCode() + " " + skuDetailsList);
        }
    };

    private void answer(String line) {
        System.out.println("runtime <- " + line);
        answers.incrementAndGet();
    }

    private void waitForAnswer(Runnable request) throws InterruptedException {
        // The count is read before the request, so an answer delivered during request.run() still
        // counts as the rise.
        int before = answers.get();
        request.run();
        // The result of runMainLoopUntil is not checked, so after ten seconds without an answer
        // the next step simply runs.
        runMainLoopUntil(() -> answers.get() > before);
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installed before BillingManager is built, so the connection that the next step waits for
        // can bind to the service.
        PlayStoreStandIn.install(activity.getApplication());

        BillingManager manager = new BillingManager(activity, runtime);
        runMainLoopUntil(() -> manager.getBillingClientResponseCode() != -1);
        System.out.println("runtime: connected, response code " + manager.getBillingClientResponseCode());

        waitForAnswer(() -> manager.querySkuDetailsAsync(Arrays.asList("gem_100", "gem_500")));
        waitForAnswer(() -> manager.handlePurchase("gem_100"));
        // No wait here: BillingManagerTest expects no listener call for a product that was never
        // queried, so waiting would spin until the ten-second limit.
        manager.handlePurchase("never_queried");
        waitForAnswer(manager::queryCachePurchases);
        // token-1 was never bought from PlayStoreStandIn, so the consume answer carries result 8,
        // ITEM_NOT_OWNED.
        waitForAnswer(() -> manager.purConsumeAsync("gem_100", "token-1", "order-1", 1, 1));
        runMainLoopUntil(() -> manager.queryunFinishConsume().isEmpty()); // erased just after the answer
        System.out.println("runtime: unfinished consumes " + manager.queryunFinishConsume().size());
        manager.destroy();
    }
}
