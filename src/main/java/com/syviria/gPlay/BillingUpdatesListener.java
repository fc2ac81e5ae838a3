package com.syviria.gPlay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 供runtime实现的回调接口
 */

public interface BillingUpdatesListener
{
    /**
     * 购买成功的回调
     * @param normalPurchases 购买成功的订单
     */
    void onPurchasesSuccess(List<Purchase> normalPurchases);

    /**
     * 购买程序被用户取消
     */
    void onPurchasesCancel();

    /**
     * 购买出错了
     * @param errorCode 错误码
     */
    void onPurchasesError(int errorCode);

    /**
     * 消耗完成的回调
     *
     */
    void onConsumeFinished(String skuId, String token, int result, int tokenType, String serviceOrderId, int tryConsumeNumber);

    /**
     * 缓存历史订单的回调
     */
    void onCacheVerifyPurchaseToken(List<Purchase> list);

    /**
     * 查询商品详情的回调
     */
    void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
