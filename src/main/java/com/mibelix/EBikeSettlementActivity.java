/*
 * Shows the settlement of an e-bike ride passed in by the caller and offers two actions on it.
 * onCreate reads the EBikeSettlement extra and fills in the total and three detail lines, making
 * the pay button visible only for a positive total. Pay hands the order id to a callback held by
 * MainApplication and closes the screen. Report opens a text panel whose submit button posts the
 * text to the server and hides the panel on success. The server root and user id for that request
 * come from the same intent.
 */
package com.mibelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import entity.EBikeSettlement;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_ebike_settlement)
public class EBikeSettlementActivity extends Activity{
    @ViewInject(R.id.ebike_settlement_tv_total)
    private TextView tv_totalPrice;
    @ViewInject(R.id.ebike_settlement_tv_detail1)
    private TextView tv_detail1;
    @ViewInject(R.id.ebike_settlement_tv_detail2)
    private TextView tv_detail2;
    @ViewInject(R.id.ebike_settlement_tv_detail3)
    private TextView tv_detail3;
    @ViewInject(R.id.ebike_settlement_tv_pay)
    private TextView tv_pay;
    @ViewInject(R.id.ebike_settlement_rl_report_submit)
    private RelativeLayout rl_submitReport;
    @ViewInject(R.id.ebike_settlement_et_report)
    private EditText et_reportContent;

    private MainApplication app;
    private EBikeSettlement eBikeSettlement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        x.view().inject(this);

        // This extra is required: without it eBikeSettlement is null and the lines below throw.
        eBikeSettlement = (EBikeSettlement) getIntent().getSerializableExtra("EBikeSettlement");
        app = (MainApplication) getApplication();

        tv_totalPrice.setText("金额：" + eBikeSettlement.getTotalPrice());
        // getDetail() has to hold at least three entries, one for each detail line; fewer makes
        // the indexing throw.
        tv_detail1.setText(eBikeSettlement.getDetail()[0]);
        tv_detail2.setText(eBikeSettlement.getDetail()[1]);
        tv_detail3.setText(eBikeSettlement.getDetail()[2]);
        // tv_pay is made visible only here. For a total of 0 or less it keeps whatever visibility
        // the layout gives it.
        if (eBikeSettlement.getTotalPrice() > 0){
            tv_pay.setVisibility(View.VISIBLE);
        }
    }

    @Event(value = R.id.ebike_settlement_tv_report_ebike,type = View.OnClickListener.class)
    private void onReportClicked(View v){
        // Only reveals the input panel; nothing is sent until the submit button is pressed.
        rl_submitReport.setVisibility(View.VISIBLE);
    }

    @Event(value = R.id.ebike_settlement_tv_pay,type = View.OnClickListener.class)
    private void onPayClicked(View v){
        // The order id reaches the application's callback as a decimal string, so 1024 becomes
        // "1024". The activity closes right away without waiting for any reply.
        app.getEbikeCallBack().invoke(eBikeSettlement.getOrderId()+"");
        finish();
    }

    @Event(value = R.id.ebike_settlement_tv_submit_report,type = View.OnClickListener.class)
    private void onReportSubmitClicked(View v){
        String content = et_reportContent.getText().toString().trim();
        // The input is trimmed first, so text made only of whitespace counts as empty and no
        // request is made.
        if (content.length() < 1){
            Toast.makeText(EBikeSettlementActivity.this,"请输入报损内容", Toast.LENGTH_SHORT).show();
        }else {
            RequestParams params = new RequestParams(
                    getIntent().getStringExtra("BaseUrl") + "/mongobike/bikeworkOrde");
            // UserId is 0 when the intent does not carry it.
            params.addParameter("userid",getIntent().getIntExtra("UserId",0));
            params.addParameter("description",content);

            final ProgressDialog pd = ProgressDialog.show(EBikeSettlementActivity.this,"","提交报损中...");
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (pd != null){
                        pd.dismiss();
                    }
                    try {
                        JSONObject outer = new JSONObject(result);
                        boolean boolResult = outer.optBoolean("boolResult");
                        // Success needs both boolResult true and obj.code equal to "SUCCESS". Any
                        // other code, or a false boolResult, shows the same failure toast and
                        // leaves the panel open for another try.
                        if (boolResult){
                            JSONObject inner = outer.optJSONObject("obj");
                            String code = inner.optString("code");
                            if ("SUCCESS".equals(code)){
                                // Besides the toast, hiding the panel is the only change on
                                // success; the typed text stays in the EditText.
                                rl_submitReport.setVisibility(View.GONE);
                                Toast.makeText(EBikeSettlementActivity.this,"报损成功",Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(EBikeSettlementActivity.this,"报损失败",Toast.LENGTH_SHORT).show();
                            }

                        }else {
                            Toast.makeText(EBikeSettlementActivity.this,"报损失败",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(EBikeSettlementActivity.this,"数据解析异常",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (pd != null){
                        pd.dismiss();
                    }
                    Toast.makeText(EBikeSettlementActivity.this,"请求服务器异常",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

}
