/*
 * Fetches an order's payment details from a payment server in the background, then starts the
 * channel the server chose: UnionPay, a bank form page, WeChat Pay or Alipay. onPreExecute makes
 * sure a non-cancellable progress dialog is showing. doInBackground posts the order number and
 * packs the outcome into a respCode/respMsg map. onPostExecute closes the dialog, decodes the
 * reply with responseResolver and checks the channel with checkInstalled before dispatching on
 * defaultbank. The Alipay result returns through mHandler to the caller's action.
 */
package com.selsatix.ezfmp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.selsatix.utils.HttpUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetQidTask extends AsyncTask<String, Void, Map<String, String>> {

	private static final String LOG_TAG = "EzfMp.GetQidTask";
	private String tn = null;
	private Context context = null;
	/**
	 * Either the caller's dialog or one created in onPreExecute; onPostExecute dismisses it.
	 */
	private Dialog  dialog = null;
	/**
	 * Passed to every start method; doInBackground also uses "01" to pick the alternate query
	 * endpoint.
	 */
	private String mode = null;
	/**
	 * Intent action that mHandler sends the Alipay result to.
	 */
	private String sechema = null;
	
	public GetQidTask(String tn,Context context,String mode,String sechema,@SuppressWarnings("rawtypes") Dialog dialog){
		this.tn = tn;
		this.context = context;
		this.dialog = dialog;
		this.mode = mode;
		this.sechema = sechema;
	} 
	
	@Override
	protected Map<String, String> doInBackground(String... param) {
		String postUrl = "https://www.payment.example/jspt/mobile/appQuery.action";
		if("01".equals(mode)) {
			postUrl = "http://test.payment.example/jspt/mobile/appQuery.action";
		}
		
		String response = null;
		Map<String, String> map = new HashMap<String, String>();
		// respCode starts at 00 and drops to 01 when the post throws or returns nothing; respMsg
		// holds the raw reply, possibly null.
		map.put("respCode", "00");
		
		// An empty order number skips the request, so response stays null and the check below sets
		// 01.
		if (!TextUtils.isEmpty(tn)){
			Map<String, String> params = new HashMap<String, String>();
			params.put("payid", tn);
			params.put("platform", "Android");
			try {
				response = HttpUtils.doPost(postUrl,params);
			} catch (Exception e) {
				Log.e(LOG_TAG, "查询银联流水号错误：" + e);
				map.put("respCode", "01");
			}
		}
		if(TextUtils.isEmpty(response)){
			map.put("respCode", "01");
		}
		
		map.put("respMsg", response);
		return map;
	}
	
	@Override
	protected void onPostExecute(Map<String, String> result) {
		String respCode = result.get("respCode");
		String respMsg  = result.get("respMsg");
		//若状态码为00且返回数据不为空
		if ("00".equals(respCode) && !TextUtils.isEmpty(respMsg)) {
			//解析返回的数据
			@SuppressWarnings("unchecked")
			Map<String, String> respMap = this.responseResolver(respMsg);
			//关闭提示框
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			// An empty map here means the reply was empty, "{}" or failed to parse, since
			// responseResolver adds entries only after every read succeeds.
			if(null != respMap && respMap.size()>0){
				String appurl = respMap.get("appurl");
				String defaultbank = respMap.get("defaultbank");
				// The switch runs only when checkInstalled approves; each code reads the key that
				// responseResolver filled for that code, and an unlisted code starts nothing.
				if(this.checkInstalled(defaultbank,appurl)){
					switch(defaultbank){
					case "999":
						this.startUnionPay(context,respMap.get("qid"),mode);
						break;
					case "105":
						this.startCcbPay(context,respMap.get("ccbpayform"),mode);
						break;
					case "991":
						this.startWechatPay(context,respMap.get("orderinfo"),mode);
						break;
					case "992":
						this.startAliPay(context,respMap.get("orderinfo"),mode);
						break;
					}
				}
			} else {
				Log.e(LOG_TAG, "银行流水号为空");
				ShowAlertDialog(context, "订单号无效,请重试!");
			}
		} else {
			//关闭提示框
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			ShowAlertDialog(context, "网络连接异常,稍后请重试!");
		}
	}
	
	/** 
	 * 发起微信支付<br/>
	 * 
	 * @param context 上下文<br/>
	 * @param orderinfo 订单信息<br/>
	 * @param mode 支付环境模式<br/>
	 * */
	public void startWechatPay(Context context,String orderinfo,String mode){
		// orderinfo is JSON whose fields fill PayReq (package goes to packageValue); bad JSON or a
		// missing field shows the invalid-order alert before any request is sent.
		try {
			//json转换
			JSONObject jsondata = new JSONObject(orderinfo);
			//appId
			String appidString = jsondata.getString("appid");
			//注册APP
			IWXAPI msgApi = WXAPIFactory.createWXAPI(context, appidString);
			//请求微信
			PayReq request = new PayReq();
			request.appId = appidString;
			request.partnerId = jsondata.getString("partnerid");
			request.prepayId = jsondata.getString("prepayid");
			request.packageValue = jsondata.getString("package");
			request.nonceStr = jsondata.getString("noncestr");
			request.timeStamp = jsondata.getString("timestamp");
			request.sign= jsondata.getString("sign");
			//微信请求发起
			msgApi.sendReq(request);
		} catch(Exception e) {
			Log.e(LOG_TAG, "解析响应数据错误：" + e);
			ShowAlertDialog(context,"订单号无效,请重试!");
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			@SuppressWarnings("rawtypes")
			Map payResult = (Map) msg.obj;
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
			String status = (String) payResult.get("resultStatus");
			String result = "N";
			if (TextUtils.equals(status, "9000")) {
				result = "Y";
			} else if (TextUtils.equals(status, "6001")) {
				result = "C";
			} else if (TextUtils.equals(status, "6004") || TextUtils.equals(status, "8000")) {
				result = "D";
			}

			Intent intent = new Intent();
			intent.setAction(sechema);
			intent.putExtra("CCBPARAM", "SUCCESS=" + result);
			context.startActivity(intent);
		}
	};
	
	/** 
	 * 发起支付宝支付<br/>
	 * 
	 * @param context 上下文<br/>
	 * @param orderinfo 订单信息<br/>
	 * @param mode 支付环境模式<br/>
	 * */
	public void startAliPay(Context context,final String orderinfo,String mode){
		// payV2 blocks until the payment screen finishes, so it runs on its own thread and posts
		// its result map to mHandler; context must be an Activity for the cast.
		Runnable payRunnable = new Runnable() {
			
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask((Activity) context);
				// 调用支付接口，获取支付结果
				Map<String, String> result = alipay.payV2(orderinfo, true);
				
				Message msg = new Message();
				msg.obj = result;
				// 返回支付结果
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
		
	}
	
    /** 
     * 发起银联支付
     * 
     * @param context 上下文<br/>
     * @param qid 银联流水号<br/>
     * @param mode 支付环境模式<br/>
     * */
	public void startUnionPay(Context context,String qid,String mode){
		//发起支付
        UPPayAssistEx.startPay(context, null, null, qid, mode);
	}
	
    /** 
     * 发起建行支付
     * 
     * @param context 上下文<br/>
     * @param ccbpayform 表单信息<br/>
     * @param mode 支付环境模式<br/>
     * */
	public void startCcbPay(Context context,String ccbpayform,String mode){
		//发起支付
        Intent intent = new Intent(context, CcbPayActivity.class);
        // CcbPayActivity wraps this markup in an HTML page; context must be an Activity for the
        // cast below.
        intent.putExtra("data", ccbpayform);
        ((Activity)context).startActivity(intent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		// A caller dialog already on screen is reused, otherwise a new progress dialog replaces
		// it; either way it is made non-cancellable for the request.
		if(null == dialog || !dialog.isShowing()){
			dialog = ProgressDialog.show(context, "", "处理中...",true);
		}
		dialog.setCancelable(false);
	 }
	
	/** 
	 * 解析响应数据<br/>
	 * 
	 * @param response 响应数据<br/>
	 * */
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	private Map responseResolver(String response){
		// Expects JSON holding defaultbank and a Base64 data field that is itself JSON. For each
		// code it copies the field its start method needs and sets appurl, the address the install
		// prompt opens; for 991, appurl is the orderinfo JSON that checkInstalled reads the appid
		// from.
		Map respMap = new HashMap();
		if (!TextUtils.isEmpty(response) && !"{}".equals(response)) {
			//json转换
			String appurl = null;
			String defaultbank = "";
			try {
				JSONObject jsonObj = new JSONObject(response);
				defaultbank = jsonObj.getString("defaultbank");
				String dataString = new String(Base64.decode(jsonObj.getString("data"), Base64.DEFAULT));
				JSONObject jsondata = new JSONObject(dataString);
				if(("105").equals(defaultbank)) {
					if(jsondata.has("appurl")){
						appurl = jsondata.getString("appurl");
					}
					respMap.put("ccbpayform", jsondata.getString("ccbpayform"));
				} else if(("999").equals(defaultbank)) {
					appurl = "http://mobile.unionpay.com/getclient?platform=android&type=securepayplugin";
					respMap.put("qid", jsondata.getString("qid"));
				} else if(("992").equals(defaultbank)) {
					appurl = "https://mobile.alipay.com/index.htm";
					respMap.put("orderinfo", jsondata.getString("orderinfo"));
				} else if(("991").equals(defaultbank)) {
					appurl = jsondata.getString("orderinfo");
					respMap.put("orderinfo", jsondata.getString("orderinfo"));
				}
				respMap.put("defaultbank",defaultbank);
				respMap.put("appurl", appurl);
			} catch(Exception e) {
				Log.e(LOG_TAG, "解析响应数据错误：" + e);
			}
		}
		return respMap;
	}
	
	/** 
	 * 友好提示，返回<br/>
	 * 
	 * @param context 上下文<br/>
	 * @param message 提示消息<br/>
	 * */
	private void ShowAlertDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/** 
	 * 验证插件是否安装<br/>
	 * <br/>
	 * @param defaultbank 支付类型<br/>
	 * @param appurl 安装地址<br/>
	 * */
	private boolean checkInstalled(String defaultbank,String appurl){
		//current state
		boolean isinstall = false;
		// 105 checks for a launch intent of the bank app's package, 999 asks the UnionPay plugin
		// check, and 992 is always accepted.
		switch(defaultbank) {
		case "105":
			Intent ccbIntent =((Activity)this.context).getPackageManager()
			   .getLaunchIntentForPackage("com.chinamworld.main");
			if(null != ccbIntent){
				isinstall = true;
			}
			break;
		case "991":
			
			// Each 991 refusal except a missing WeChat app shows its own alert and returns false
			// at once; a missing app only swaps appurl for the download page.
			try {
				JSONObject jsondata = new JSONObject(appurl);
				//取得APPID
				String appidString = jsondata.getString("appid");
			
				//创建微信API
				IWXAPI api = WXAPIFactory.createWXAPI(this.context,null);	
				
				//注册APP
				boolean iswechatappid = api.registerApp(appidString);
				if(iswechatappid){
					
					//验证微信是否安装
					boolean iswechat  = api.isWXAppInstalled();
					if(iswechat){
						//微信是否支持api
						boolean iswechatApi = api.isWXAppSupportAPI();
						if(iswechatApi){
							isinstall = true;
						} else {
							ShowAlertDialog(this.context,"微信版本不支持支付!");
							return false;
						}
					} else {
						appurl ="http://weixin.qq.com/cgi-bin/readtemplate?t=w_down";
					}
				} else {
					ShowAlertDialog(this.context,"微信APP注册失败!");
					return false;
				}
			} catch(Exception e){
				ShowAlertDialog(this.context,"订单号无效,请重试!");
				return false;
			}
			break;
		case "992":
			
			isinstall = true;
			break;
		case "999":
			//验证是否安装成功
			if(UPPayAssistEx.checkInstalled(this.context)){
				isinstall = true;
			
			}
			break;
		}
		
		//解析Url
		if(isinstall){
			return true;
		}
		// Reached when isinstall is false. The prompt opens appurl in the stock browser activity,
		// or with any view handler if that start throws, and the method returns false whatever the
		// user picks.
		final Uri uri = Uri.parse(appurl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("您未安装支付控件，是否下载安装？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					Intent it = new Intent();
					it.setAction(Intent.ACTION_VIEW);
					it.setData(uri);
					it.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					context.startActivity(it);
				} catch (Exception e) {
					try {
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(it);
					} catch (Exception ex) {
						ShowAlertDialog(context, "下载失败");
					}
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		return false;
	}
}
