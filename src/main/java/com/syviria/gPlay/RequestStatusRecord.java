/*
 * Keeps a durable list of consume requests in a private SharedPreferences file. writeRecord stores
 * one request as a JSON string keyed by its purchase token, deleteRecord erases that key, and
 * readRecord parses every stored entry back into RequestParm objects. A record written before a
 * consume and deleted after its answer can therefore still be read after a restart if the answer
 * never arrived.
 */
package com.syviria.gPlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录消耗商品的过程信息:发起消耗前写入,收到结果后擦除,
 * 应用在消耗途中被杀掉时,下次启动仍能从SharedPreferences读到未完成的请求
 */
public class RequestStatusRecord {
    private static final String TAG = "RequestStatusRecord";

    private final SharedPreferences mPreferences;

    public RequestStatusRecord(Context context) {
        mPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * 以purchaseToken为键保存一条记录,commit()保证发起消耗前已写入磁盘
     */
    public void writeRecord(RequestParm requestParm) {
        JSONObject record = new JSONObject();
        try {
            record.put("skuID", requestParm.skuID);
            record.put("purchaseToken", requestParm.purchaseToken);
            // JSONObject.put with a null value drops the key, so a null serviceOrderId is absent
            // from the stored JSON and reads back as null through optString's default.
            record.put("serviceOrderId", requestParm.serviceOrderId);
        } catch (JSONException e) {
            Log.e(TAG, "记录消耗请求出错了", e);
            return;
        }
        // A second write with the same token replaces the earlier record.
        mPreferences.edit().putString(requestParm.purchaseToken, record.toString()).commit();
    }

    /**
     * 擦除该purchaseToken的记录
     */
    public void deleteRecord(RequestParm requestParm) {
        mPreferences.edit().remove(requestParm.purchaseToken).commit();
    }

    /**
     * 读出所有未完成的消耗请求
     */
    public List<RequestParm> readRecord() {
        List<RequestParm> list = new ArrayList<>();
        for (Object value : mPreferences.getAll().values()) {
            try {
                JSONObject record = new JSONObject((String) value);
                RequestParm requestParm = new RequestParm();
                requestParm.skuID = record.optString("skuID", null);
                requestParm.purchaseToken = record.optString("purchaseToken", null);
                requestParm.serviceOrderId = record.optString("serviceOrderId", null);
                list.add(requestParm);
            } catch (JSONException e) {
                Log.e(TAG, "读取消耗记录出错了: " + value, e);
            }
        }
        return list;
    }
}
