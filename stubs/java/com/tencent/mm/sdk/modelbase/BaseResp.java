// Billing stand-in for the WeChat SDK: the response WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
