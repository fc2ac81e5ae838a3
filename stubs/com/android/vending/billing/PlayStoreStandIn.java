/*
 * Stand-in for the Google Play Store's billing service and the device around it, which can't be
 * had here. The real Play Billing Library binds to it under Robolectric: install() registers it
 * as the service of the Play Store package, answering the calls that BillingManager's requests
 * lead to, and it plays the purchase screen that the library's ProxyBillingActivity opens.
 * It answers unpaid: a purchase screen reports USER_CANCELED unless a test's own call to
 * setPurchaseResponseCode says otherwise. It has no store private key, so signatures are empty.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.android.billingclient.api.ProxyBillingActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Unlike the Play Store, every purchase here carries an empty signature, and product details hold
 * only productId and type, with no price or title.
 */
public class PlayStoreStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String PACKAGE = "com.android.vending";
    // Transaction codes of the calls that the library makes at API version 9 and above.
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private static int purchaseResponseCode = USER_CANCELED;

    private final Application application;
    /** Owned, unconsumed purchases: token to {product type, purchase data}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private PlayStoreStandIn(Application application) {
        this.application = application;
    }

    /** What the next purchase screens answer; USER_CANCELED unless a test sets it. */
    public static void setPurchaseResponseCode(int responseCode) {
        purchaseResponseCode = responseCode;
    }

    /** Makes the Play Store's billing service bindable on this Robolectric device. */
    public static void install(Application application) {
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = service.getPackageName();
        resolveInfo.serviceInfo.name = service.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE), resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindService(service, new PlayStoreStandIn(application));
    }

    /** Runs the device's main loop until done holds, for ten seconds at most. */
    public static boolean runMainLoopUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return done.getAsBoolean();
            }
            Thread.sleep(5);
        }
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Every call starts with the interface, the API version and the calling package.
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        data.readString();
        if (code == IS_BILLING_SUPPORTED) {
            reply.writeNoException();
            reply.writeInt(OK);
            return true;
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        switch (code) {
            case GET_SKU_DETAILS_EXTRA_PARAMS: {
                String type = data.readString();
                ArrayList<String> details = new ArrayList<>();
                for (String sku : data.readTypedObject(Bundle.CREATOR).getStringArrayList("ITEM_ID_LIST")) {
                    details.add(json("productId", sku, "type", type));
                }
                result.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case GET_PURCHASES_EXTRA_PARAMS: {
                String type = data.readString();
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> purchases = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String[] purchase : owned.values()) {
                    if (purchase[0].equals(type)) {
                        skus.add(purchase[1]);
                        purchases.add(purchase[2]);
                        signatures.add("");
                    }
                }
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                break;
            }
            case CONSUME_PURCHASE_EXTRA_PARAMS:
                result.putInt("RESPONSE_CODE", owned.remove(data.readString()) != null ? OK : ITEM_NOT_OWNED);
                break;
            case GET_BUY_INTENT_EXTRA_PARAMS:
                result.putParcelable("BUY_INTENT", buyIntent(data.readString(), data.readString()));
                // The library starts its ProxyBillingActivity right after this call returns.
                new Handler(Looper.getMainLooper()).post(this::showPurchaseScreen);
                break;
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeTypedObject(result, 0);
        return true;
    }

    /** The purchase screen's answer, carried in the intent that the buy intent wraps. */
    private PendingIntent buyIntent(String sku, String type) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("RESPONSE_CODE", purchaseResponseCode);
        // Purchases live only in this instance, so a new install() starts with none, unlike
        // purchases kept for an account.
        if (purchaseResponseCode == OK) {
            String token = UUID.randomUUID().toString();
            String purchase = json("productId", sku, "purchaseToken", token,
                    "packageName", application.getPackageName());
            owned.put(token, new String[] {type, sku, purchase});
            screen.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        return PendingIntent.getActivity(application, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The device opens the activity that the library started and the screen answers it. */
    private void showPurchaseScreen() {
        Intent started = shadowOf(application).getNextStartedActivity();
        PendingIntent buyIntent = started.getParcelableExtra("BUY_INTENT", PendingIntent.class);
        Intent answer = shadowOf(buyIntent).getSavedIntent();
        Activity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).create().get();
        int resultCode = answer.getIntExtra("RESPONSE_CODE", OK) == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, resultCode, answer);
    }

    private static String json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
