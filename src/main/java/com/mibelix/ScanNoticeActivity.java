/*
 * Asks the user how to identify an e-bike and reports the choice to the caller. The scan button
 * returns at once with result code 69101 and "Scan" set to true. The type-in button opens a dialog
 * for the plate number, and confirming a non-empty plate returns it as "Plate" with result code
 * 69102.
 */
package com.mibelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_scan_notice)
public class ScanNoticeActivity extends Activity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
    }

    @Event(value = R.id.scan_notice_tv_scan,type = View.OnClickListener.class)
    private void onScanClick(View v){
        Intent intent = new Intent();
        intent.putExtra("Scan",true);
        setResult(69101,intent);
        finish();
    }

    @Event(value = R.id.scan_notice_tv_typein,type = View.OnClickListener.class)
    private void onTypeInClick(View v){
        final Dialog mDialog = new Dialog(ScanNoticeActivity.this);
        mDialog.show();
        // Taps outside the dialog do not close it. Only the cancel button does, and that leaves
        // this activity open for another choice.
        mDialog.setCanceledOnTouchOutside(false);
        Window mWindow = mDialog.getWindow();
        // The layout is set on the dialog's window after show(), and the views below are looked up
        // in that same window.
        mWindow.setContentView(R.layout.dialog_typein_ebike_plate);
        final EditText et_itemPlate = (EditText) mWindow.findViewById(R.id.dialog_typein_et_plate);
        TextView tv_itemEnsure = (TextView) mWindow.findViewById(R.id.dialog_typein_tv_ensure);
        tv_itemEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plate is trimmed both when checked and when sent, so spaces typed around it
                // never reach the caller.
                if (et_itemPlate.getText().toString().trim().length() < 1){
                    Toast.makeText(ScanNoticeActivity.this,"请输入电踏车车牌号", Toast.LENGTH_SHORT).show();
                }else {
                    mDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("Plate",et_itemPlate.getText().toString().trim());
                    setResult(69102,intent);
                    finish();
                }
            }
        });

        TextView tv_itemCancel = (TextView) mWindow.findViewById(R.id.dialog_typein_tv_cancel);
        tv_itemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


    }


}
