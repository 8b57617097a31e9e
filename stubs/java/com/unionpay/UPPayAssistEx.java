// Billing stand-in for the UnionPay SDK: the payment plug-in counts as installed only when its
// package is on the device, and startPay never pays: it answers that the plug-in is missing.
package com.unionpay;

import android.content.Context;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;

    public static boolean checkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.unionpay.uppay", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
