/*
 * Static helpers around a payment. startPay remembers the caller's result action and runs
 * GetQidTask, and the other methods turn each channel's raw result into a one-letter code such as
 * Y, N or C. handleIntent re-sends a channel result as an Intent with that action and a CCBPARAM
 * extra of the form SUCCESS=<code>, the form analyzeResult reads back.
 */
package com.selsatix.ezfmp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 移动支付组件工具类
 */
public class EzfMpAssist {
	/**
	 * Set by startPay and read by handleIntent, which does nothing while it is empty.
	 */
	private static String APP_SECHEMA = "";

    /**
     * 发起支付<br/>
     *
     * @param ctx         Activity上下文<br/>
     * @param tn          订单号<br/>
     * @param mode        支付环境模式<br/>
     * @param sechema     支付结果回调的Action<br/>
     * @param loadingDialog 加载窗口<br/>
     */
    @SuppressWarnings("deprecation")
    public static void startPay(Context ctx, String tn, String mode, String sechema, @SuppressWarnings("rawtypes") Dialog loadingDialog){
    	APP_SECHEMA = sechema;
        @SuppressWarnings("unchecked")
		GetQidTask getQidTask = new GetQidTask(tn,ctx,mode,sechema,loadingDialog);
        getQidTask.execute();
	}
    
    /**
     * 解析建行支付结果信息<br/>
     *
     * @param data    返回信息<br/>
     */
    public static String analyzeResult(Intent data){
    	// Returns N for a null Intent, the SUCCESS value when CCBPARAM has a SUCCESS key, and C
    	// otherwise. Example: "ORDER=1&SUCCESS=Y" splits into ORDER=1 and SUCCESS=Y, and the
    	// second yields Y.
    	String result = "N";
    	// 支付页面返回处理
    	if(data == null) {
    		result = "N";
    	} else {
    		String ccbParamVaule = data.getStringExtra("CCBPARAM");
    		if(!TextUtils.isEmpty(ccbParamVaule)) {
    			String ccbParams[] = ccbParamVaule.split("&");
            	for (String param : ccbParams) {
            		// The -1 limit keeps a trailing empty value, so "SUCCESS=" splits into
            		// "SUCCESS" and "" and yields an empty result.
            		String paramArray[] = param.split("=", -1);
            		if("SUCCESS".equals(paramArray[0])){
            		   result = paramArray[1];
            		   return result;
            		}
            	}
    		}
    		result = "C";
    	}
    	return result;	
    }
    
    /**
     * 将建行支付结果包装到Intent中<br/>
     *
     * @param context 上下文<br/>
     * @param data    返回信息<br/>
     */
    public static void handleIntent(Context context, Intent data) {
        if (data == null || context == null || TextUtils.isEmpty(APP_SECHEMA)){
            return;
        }
        String result = "N";
        Bundle bundle = data.getExtras();
        // Any pay_result other than success, fail or cancel, including a missing one, leaves the
        // code at N.
        String payResult = bundle.getString("pay_result");
        /* success, fail, cancel 分别代表支付成功，支付失败，支付取消 */
        if ("success".equalsIgnoreCase(payResult)) {
            result = "Y";
        } else if ("fail".equalsIgnoreCase(payResult)) {
        	result = "N";
        } else if ("cancel".equalsIgnoreCase(payResult)) {
        	result = "C";
        }
        Intent intent = new Intent();
        intent.setAction(APP_SECHEMA);
        intent.putExtra("CCBPARAM", "SUCCESS=" + result);
        context.startActivity(intent);
    }
    
    /**
     * 解析微信支付结果信息<br/>
     *
     * @param respCode 返回码<br/>
     */
    public static String analyzeWechatResult(int respCode) {
    	String wxResp = "N";
		// 0 maps to Y and -2 to C; every other code maps to N.
		switch (respCode) {
		case 0:
			wxResp = "Y";
			break;
		case -2:
			wxResp = "C";
			break;
		default:
			break;
		}
		
		return wxResp;
    }
}
