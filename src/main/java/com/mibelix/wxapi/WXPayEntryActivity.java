package com.mibelix.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.mibelix.MainApplication;
import com.selsatix.ezfmp.EzfMpAssist;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat returns its pay result here; the result ("Y", "N" or "C") goes to the callback CXBike's
 * startPay / payWithQid set.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Callback callback = MainApplication.getAppInstance().getDoPayCallback();
        if (callback != null) {
            callback.invoke(EzfMpAssist.analyzeWechatResult(resp.errCode));
        }
    }
}
