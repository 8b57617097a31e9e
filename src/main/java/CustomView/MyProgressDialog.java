/*
 * Builds a spinner-style progress dialog that neither back nor outside touches can dismiss, so
 * only code can close it.
 */
package CustomView;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 网络请求时的加载提示框，不可取消
 */
public class MyProgressDialog extends ProgressDialog {

    /**
     * Private, so every instance gets its settings through createDialog.
     */
    private MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog createDialog(Context context) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
