/*
 * Gets an order number off the main thread, then starts payment. The constructor takes every
 * request field plus a dialog that stays open during the request. doInBackground posts the fields
 * to prePayUrl. onPostExecute, on the UI thread, either shows a network-error alert or passes the
 * trimmed reply to EzfMpAssist.startPay together with the same dialog. On success the dialog is
 * handed on and not dismissed here. Cancelling only dismisses the dialog.
 */
package com.mibelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selsatix.ezfmp.EzfMpAssist;
import com.selsatix.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 向预支付地址提交订单，取得订单号后发起支付
 */
public class GetTnTask extends AsyncTask<String, Void, String> {
    private static final String LOG_TAG = "GetTnTask";
    private String merId;
    private String bankId;
    private Activity activity;
    private ProgressDialog dialog;
    private int payType;
    private String payId;
    private String money;
    private String rate;
    private String prePayUrl;

    public GetTnTask(String merId, String bankId, Activity activity, ProgressDialog dialog, int payType,
                     String payId, String money, String rate, String prePayUrl) {
        this.merId = merId;
        this.bankId = bankId;
        this.activity = activity;
        this.dialog = dialog;
        this.payType = payType;
        this.payId = payId;
        this.money = money;
        this.rate = rate;
        this.prePayUrl = prePayUrl;
    }

    @Override
    protected String doInBackground(String... param) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("merchantId", merId);
        params.put("bankId", bankId);
        params.put("payType", String.valueOf(payType));
        params.put("payId", payId);
        params.put("money", money);
        params.put("rate", rate);
        try {
            // trim removes surrounding whitespace or newlines from the reply; a reply of only
            // whitespace becomes empty and takes the failure path.
            return HttpUtils.doPost(prePayUrl, params).trim();
        } catch (Exception e) {
            Log.e(LOG_TAG, "获取订单号错误：" + e);
            // null tells onPostExecute that the request failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String tn) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(tn)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The alert cannot be cancelled, so only its button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("提示");
            builder.setMessage("网络连接异常,稍后请重试!");
            builder.setNegativeButton("确定", null);
            builder.create().show();
            return;
        }
        // 支付环境模式：payType 0 -> "00"，1 -> "01"
        String mode = String.format("%02d", payType);
        // With merId "10001" the action is "selsatix10001mobilepay", the one PayResultActivity
        // documents.
        EzfMpAssist.startPay(activity, tn, mode, "selsatix" + merId + "mobilepay", dialog);
    }

    @Override
    protected void onCancelled() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
