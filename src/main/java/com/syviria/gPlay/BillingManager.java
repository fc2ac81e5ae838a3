/*
 * Wraps the Google Play BillingClient for one-time in-app products: it connects, queries product
 * details, starts purchase flows, consumes purchase tokens and reports each outcome to a
 * BillingUpdatesListener. Every client request goes through executeServiceRequest, which runs it
 * at once when connected or starts a connection and runs it on a successful setup. Purchases from
 * a flow and from a purchase query are kept only if their signature check passes and their state
 * is PURCHASED. handlePurchase looks products up in the list filled by querySkuDetailsAsync, so
 * details must be queried before buying. Each consume request is recorded before it starts and
 * deleted when its response arrives.
 */
package com.syviria.gPlay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the client's listener in the constructor, so every purchase-flow result arrives in
 * onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager+js"; //日志

    /**
     * Passed as the key to Security.verifyPurchase for every purchase signature check.
     */
    private final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; //RSA公钥
    private final Activity mActivity; //活动栈
    private BillingClient mBillingClient; //客户端
    private final BillingUpdatesListener mBillingUpdatesListener; //回调接口
    /**
     * Set true only by an OK setup callback and false on disconnect; executeServiceRequest reads
     * it to choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected; //是否服务器已经连接
    /**
     * Rebuilt by onQueryPurchasesFinished after each OK purchase query, holding only
     * signature-valid PURCHASED entries.
     */
    private List<Purchase> cachePurchases = new ArrayList<>(); //缓存的订单
    /**
     * Cleared and refilled on each OK purchase update; the same list object goes to the listener,
     * so its contents change on the next update.
     */
    private List<Purchase> normalPurchases = new ArrayList<>(); //购买成功的订单
    /**
     * Replaced by the list from each product query; handlePurchase searches it by sku.
     */
    private List<SkuDetails> querySkuDetails = new ArrayList<>(); //查询到的商品列表
    private RequestStatusRecord mRequestStatusRecord;
    /**
     * Stays -1 until the first setup callback, then holds the latest setup response code, OK or
     * not.
     */
    private int mBillingClientResponseCode = -1;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        mActivity = activity;
        //用于记录消耗商品的过程信息
        mRequestStatusRecord = new RequestStatusRecord(mActivity);
        mBillingUpdatesListener = billingUpdatesListener;
        //建立客户端
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        // With pending purchases enabled the client can deliver PENDING purchases, which the
        // filters below drop until they turn PURCHASED.
        Log.i(TAG, "mBillingClient: 初始化");

        //除了初始化还需要建立服务连接才能使用
        //这里列出服务连接成功后的动作
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "连接google play成功");

            }
        });
    }

    /**
     * 销毁管理
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The connection is closed and the reference dropped only when the client reports ready;
        // otherwise the client is left as it is.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * 这里处理用户的最新购买行为,purchases需要校验
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // OK leads to filtering into normalPurchases; USER_CANCELED and every other code each map
        // to their own callback, other codes passing the raw response code.
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            //获得了用户最新购买的消费品
            //需要校验订单的合法性,再通知sdk进行三方的发放奖励逻辑
            //清理之前的交易记录
            normalPurchases.clear();
            //但是我们应该只收集 PURCHASED 状态的购买情况，因为 PENDING 状态的购买表示用户在支付环节
            for (Purchase purchase : purchases) {
                //验证签名正确性
                if (verifyPurchase(purchase)) {
                    //放进我的集合
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Example: three purchases, one with a bad signature and one PENDING,
                        // leave one entry here; the listener is called even when the filtered list
                        // is empty.
                        normalPurchases.add(purchase);
                        Log.i(TAG, "交易成功的商品:" + purchase);
                    }
                }
            }
            //用户完成了支付
            Log.i(TAG, "用户付款成功了");
            //通知runtime的回调接口，待校验结果
            mBillingUpdatesListener.onPurchasesSuccess(normalPurchases);

        } else if (billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "用户取消了购买流程");
            //通知runtime的回调接口
            mBillingUpdatesListener.onPurchasesCancel();
        } else {
            // Handle any other error codes. 失败或者异常
            Log.w(TAG, "购买出错了 " + billingResponseCode + billingResult.getDebugMessage());
            //通知runtime的回调接口
            mBillingUpdatesListener.onPurchasesError(billingResponseCode);
        }
    }

    /**
     * 验证购买的合法性
     */
    private boolean verifyPurchase(Purchase purchase) {
        // 首先做签名验证
        if (false == verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))
        {
            // A purchase failing this check is left out of both the purchase-update list and the
            // cached-purchase list.
            Log.w(TAG, "获取到一个签名错误的订单,不处理跳过:" + purchase);
            return false;
        }
        Log.d(TAG, "订单签名校验成功: "+ purchase);
        return true;
    }

    /**
     * 验证支付结果
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // An IOException from the check counts as an invalid signature instead of propagating.
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * 查询商品列表
     */
    public void querySkuDetailsAsync(List<String> skuList) {

        // The Runnable may run now or after a reconnect; in both cases the result arrives later in
        // the response listener below.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // All ids go into one request, every one queried with the INAPP type.
                Log.i(TAG, "skuList长度:" + skuList.size());
                for (int i=0;i<skuList.size();i++)
                {
                    Log.i(TAG, "要查询的商品信息: " + skuList.get(i));
                }
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                //待查询的商品,跟后台一致
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                try {
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                //查询回调
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // Counts are logged only when a list came back; the local
                                    // field and the listener get skuDetailsList as is, null
                                    // included.
                                    if(skuDetailsList != null) {
                                        Log.i(TAG, "商品查询错误码: "+Integer.toString(billingResult.getResponseCode()));
                                        Log.i(TAG, "商品总数量: "+Integer.toString(skuDetailsList.size()));
                                        for (int i =0; i<skuDetailsList.size(); i++)
                                        {
                                            Log.i(TAG, "商品信息: "+skuDetailsList.get(i).getSku());
                                        }
                                    }
                                    //保持本地列表同步云端
                                    if(querySkuDetails != null)
                                    {
                                        querySkuDetails.clear();
                                    }
                                    // The reference is replaced, so a list earlier returned by
                                    // getQuerySkuDetails was just emptied by clear() and does not
                                    // receive the new details.
                                    querySkuDetails = skuDetailsList;

                                    //查询完成
                                    mBillingUpdatesListener.onQuerySkuDetailsFinished(billingResult, skuDetailsList);
                                }
                            });
                } catch (Exception e)
                {
                    //查询商品列表失败了,清空本地列表
                    if(querySkuDetails != null)
                    {
                        // Covers only exceptions thrown while starting the query; the listener
                        // then gets two nulls instead of a result.
                        querySkuDetails.clear();
                    }
                    Log.e(TAG, "查询商品信息出错了", e);
                    //查询完成
                    mBillingUpdatesListener.onQuerySkuDetailsFinished(null, null);
                }
            }
        });
    }

    /***************  查询需要处理的订单
     *  查询需要处理的订单概念:指的是那些已经购买成功，但是尚未消耗掉的商品，因此在查询结果里你需要依据交易类型自行进行筛选。
     */
    public void queryCachePurchases() {
        // Results go to onQueryPurchasesFinished, which filters them into cachePurchases.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                //查询INAPP商品中已购买但尚未消耗的订单
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        onQueryPurchasesFinished(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * 二次验证订单合法性
     * @param billingResult 查询结果
     * @param list 查询到的订单
     */
    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> list) {
        //连接谷歌服务,查询是否有重复的订单需要处理
        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            // Returning here leaves the previous cachePurchases untouched and skips the listener
            // callback.
            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
            return;
        }

        //获取到INAPP订单
        Log.i(TAG, "查询缓存订单库存成功,缓存订单数量:"+ list.size());

        // Only purchases passing the signature check with state PURCHASED are kept; PENDING ones
        // wait for a later query.
        cachePurchases.clear();
        //这里切记,取出来的订单非消耗未消耗,当然要包含原始的Purchase.PurchaseState.PURCHASED或者切换到Purchase.PurchaseState.PENDING状态
        //已经消耗的订单是不会存在缓存订单里的
        for (Purchase purchase : list) {
            Log.i(TAG, "缓存订单合法性验证: 签名验证 "+ verifyPurchase(purchase));
            Log.i(TAG, "缓存订单合法性验证: 付款完成验证 "+ purchase.getPurchaseState() +Purchase.PurchaseState.PURCHASED);
            if (verifyPurchase(purchase))
                {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    cachePurchases.add(purchase);
                    Log.i(TAG, "查询缓存的有效订单:" + purchase);
                }
            }
        }

        //通知回调接口，待校验结果
        mBillingUpdatesListener.onCacheVerifyPurchaseToken(cachePurchases);

    }

    /**
     * 消耗指定purchase的单个订单号token
     */
    public void purConsumeAsync(final String skuID, final String purchaseToken, final String serviceOrderId, final int tokenType, final int tryConsumeNumber) {
        // The record is written before the consume starts and deleted in the response callback, so
        // a leftover record marks a consume that never got an answer, readable through
        // queryunFinishConsume.
        Log.i(TAG, "请求确认交易"+skuID);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        final RequestParm requestParm = new RequestParm();
        requestParm.skuID = skuID;
        requestParm.purchaseToken = purchaseToken;
        requestParm.serviceOrderId = serviceOrderId;
        //记录当前发起的消耗请求
        mRequestStatusRecord.writeRecord(requestParm);

        // tokenType, serviceOrderId and tryConsumeNumber are only carried through to the callback;
        // the raw result code is passed on, leaving any retry to the caller.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                //将消耗结果原样回调
                mBillingUpdatesListener.onConsumeFinished(skuID, purchaseToken, billingResult.getResponseCode(), tokenType, serviceOrderId, tryConsumeNumber);
                //不论消耗成功与否,已经完成了消耗流程,擦除当前的记录
                mRequestStatusRecord.deleteRecord(requestParm);
            }
        };

        // Runs now if connected, else after a successful reconnect; if setup fails the Runnable
        // never runs and the written record stays.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * 用户请求购买物品
     * @param skuId 要购买的商品id
     */
    public void handlePurchase(String skuId) {
        // 根据skuID,发起一次具体的购买
        SkuDetails skuDetails = null;
        // Searches the last product query result; if no query has filled it, nothing matches.
        // Example: with details for "a" and "b", asking for "c" logs both ids and returns with no
        // listener callback.
        for (SkuDetails v : querySkuDetails) {
            //显示一下,刚刚查询到的商品是哪些的
            Log.i(TAG, "已经查询到的商品: "+ v);
            if (v.getSku().equals(skuId))
            {
                skuDetails = v;
                break;
            }
        }

        //如果没有发现id,应该是游戏那边请求商品详情之后,才可以请求购买
        if(skuDetails == null)
        {
            Log.w(TAG, "未能找到要购买的商品skuId:"+skuId);
            //显示查询到的所有商品
            for (SkuDetails v : querySkuDetails) {
                //显示一下,刚刚查询到的商品是哪些的
                Log.w(TAG, "查询到的所有商品:"+ v.getSku());
            }
            return;
        }

        // The purchase outcome arrives later in onPurchasesUpdated, not as a return value here.
        Log.i(TAG, "想要购买的商品: "+skuDetails.getSku()+",type:"+skuDetails.getType());

        //购买发起的具体操作
        launchBillingFlow(skuDetails);
    }

    /**
     * 发起具体的询价购买流程
     * @param skuDetails 要购买的商品详情
     */
    private void launchBillingFlow(final SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "请求购买的商品信息:" + skuDetails);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                //购买结果会在PurchasesUpdatedListener的回调函数里处理
                mBillingClient.launchBillingFlow(mActivity, flowParams);
            }
        });
    }

    /**
     * Lets callers tell no setup answer yet (-1) apart from a failed or successful setup.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * 启动联系google的服务
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // On a non-OK setup the pending Runnable is dropped, not retried; the code is
                // still stored below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;

                    if (executeOnSuccess != null) {
                        //执行连接google service成功后的初始动作
                        executeOnSuccess.run();
                    }
                }

                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            /**服务断线时的回调函数
             * 下一次请求时会重新建立连接
             */
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected: 连接google play服务器失败了");
                // Clearing the flag makes the next executeServiceRequest start a new connection
                // before running.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When disconnected, startConnection is called again on the same client and the Runnable
        // becomes its success action.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * This getter and the two below return the live fields, so later queries and updates change
     * what callers hold.
     */
    public List<SkuDetails> getQuerySkuDetails() {
        return querySkuDetails;
    }

    public List<Purchase> getCachePurchases() {
        return cachePurchases;
    }

    public List<Purchase> getNormalPurchases() {
        return normalPurchases;
    }

    /**
     * Returns requests written by purConsumeAsync whose consume callbacks have not yet deleted
     * them.
     */
    public List<RequestParm> queryunFinishConsume() {
        return mRequestStatusRecord.readRecord();
    }

    public RequestStatusRecord getRequestStatusRecord(){return mRequestStatusRecord;}
}
