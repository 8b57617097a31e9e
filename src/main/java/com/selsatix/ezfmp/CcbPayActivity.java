/*
 * Shows a server-supplied HTML form fragment in a full-screen WebView and hands any mbspay: link
 * the page navigates to off to whichever app handles that scheme. GetQidTask.startCcbPay launches
 * it with the fragment in the "data" extra. A progress dialog covers the page while it loads and
 * is dismissed when the activity is destroyed.
 */
package com.selsatix.ezfmp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class CcbPayActivity extends Activity {
	private static final String encoding = "utf-8";
	private static final String mimeType = "text/html";
	/**
	 * Full page markup: the fragment wrapped in a bare html/body shell.
	 */
	private StringBuffer data;
	private WebView   webView;
	private ProgressDialog loadingDialog = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(this);
		setContentView(webView);
		WebSettings webSettings = webView.getSettings();
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only mbspay: URLs leave the WebView; returning false for every other URL lets
				// the WebView load it itself, so form posts and redirects stay in the page.
				if(url.startsWith("mbspay:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
						// Finishing only after startActivity returns keeps the form page open when
						// no app handles the link.
						CcbPayActivity.this.finish();
					} catch (ActivityNotFoundException e) {
						Toast.makeText(CcbPayActivity.this, "您未安装支付控件", Toast.LENGTH_SHORT).show();
						return true; // 留在表单页
					}
				}
				return false;
			}
		});
		webSettings.setJavaScriptEnabled(true);
		
		String formData = getIntent().getExtras().getString("data");
		data = new StringBuffer().append("<html><body>").append(formData)
				   				 .append("</body></html>");
		// A null base URL loads the markup with no origin; the utf-8 encoding must match the
		// fragment's text.
		webView.loadDataWithBaseURL(null, data.toString(), mimeType, encoding, null);
		
		loadingDialog = ProgressDialog.show(this, "", "加载中...", true, true, null);
		loadingDialog.setCanceledOnTouchOutside(false); //点击空白处无效
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    loadingDialog.dismiss();
	}
}
