package com.syviria.gPlay;

/**
 * 一次消耗请求的参数,由RequestStatusRecord持久保存
 */
public class RequestParm {
    public String skuID; //商品id
    /**
     * Also the SharedPreferences key, so writing the same token again replaces the earlier record.
     */
    public String purchaseToken; //订单token
    public String serviceOrderId; //服务端订单号
}
