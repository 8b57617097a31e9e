package com.mibelix;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.selsatix.ezfmp.EzfMpAssist;

/**
 * Receives the pay result action ("selsatix10001mobilepay") and hands the result ("Y", "N",
 * "C" or "D") to the callback CXBike's startPay / payWithQid set.
 */
public class PayResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Callback callback = MainApplication.getAppInstance().getDoPayCallback();
        if (callback != null) {
            callback.invoke(EzfMpAssist.analyzeResult(getIntent()));
        }
        finish();
    }
}
