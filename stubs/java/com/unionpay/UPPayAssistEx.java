// Billing stand-in for the UnionPay SDK: the payment plug-in counts as installed only when its
// package is on the device, and nothing is ever paid: startPay opens the stand-in pay page
// (PayPageActivity) for result, which answers that the user cancelled.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;
    private static final int REQUEST_PAY = 10;

    public static boolean checkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.unionpay.uppay", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        if (!checkInstalled(context)) {
            return PLUGIN_NOT_FOUND;
        }
        ((Activity) context).startActivityForResult(new Intent(context, PayPageActivity.class), REQUEST_PAY);
        return 0;
    }
}
