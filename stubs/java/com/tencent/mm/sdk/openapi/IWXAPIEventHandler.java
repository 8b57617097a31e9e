// Billing stand-in for the WeChat SDK: what the app's entry activity is handed WeChat's response by.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
