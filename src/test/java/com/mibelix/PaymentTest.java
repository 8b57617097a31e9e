/*
 * Robolectric tests of the BikeModule payment and map entry points. Each test gets a fresh host
 * activity and module from script(). Payment requests go to the Support backend, and order numbers
 * come from its pre-pay endpoint through order. Results come back as an intent with action
 * "selsatix10001mobilepay" that resolves to PayResultActivity. result builds that activity and
 * then pops the one-letter code it passed to the Recorder. Failures are checked through alert
 * dialogs, toasts and the absence of any started activity.
 */
package com.mibelix;

import static com.mibelix.Support.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mibelix.wxapi.WXPayEntryActivity;
import com.selsatix.ezfmp.CcbPayActivity;
import com.selsatix.ezfmp.EzfMpAssist;
import com.selsatix.utils.HttpUtils;
import com.unionpay.PayPageActivity;

import dalroria.BikeModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Activity host;
    private BikeModule cxbike;
    /**
     * JUnit creates a new instance for each test, so every test begins with an empty recorder.
     */
    private final Support.Recorder callback = new Support.Recorder();

    @Before
    public void script() {
        Support.backend();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        cxbike = Support.cxbike(host);
    }

    /** A payment order on the platform, as the pre-pay step makes it: its number. */
    private static String order(String bankId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("merchantId", "10001");
        params.put("bankId", bankId);
        params.put("payType", "1");
        params.put("payId", "P" + bankId);
        params.put("money", "0.01");
        params.put("rate", "0.6");
        return HttpUtils.doPost(Support.baseUrl() + "/prepay", params).trim();
    }

    /** The pay result action, resolved through the manifest to the activity that tells the script. */
    private Object result() {
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("selsatix10001mobilepay", intent.getAction());
        // Resolving through the package manager proves the manifest routes this action to
        // PayResultActivity.
        ResolveInfo info = host.getPackageManager().resolveActivity(intent, 0);
        assertEquals(PayResultActivity.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(PayResultActivity.class, intent).setup();
        // Removing the call, rather than reading it, lets a loop see each case's result in turn.
        return callback.calls.remove(0);
    }

    private static void alert(String message) {
        // Polls until the latest alert dialog is showing with exactly this message.
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
        });
    }

    @Test
    public void startPayReachesTheScript() {
        // The param holds money, rate, bank id, payId and pre-pay URL, separated by semicolons.
        cxbike.startPay("0.01;0.6;992;P1;" + Support.baseUrl() + "/prepay", 1, callback);
        // The progress dialog is showing as soon as startPay returns, and it must be gone once the
        // result arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("C", result()); // the billing stand-in: left unpaid
        assertTrue(!progress.isShowing());
    }

    @Test
    public void startPayFailures() throws Exception {
        // Bank id 123 yields no order number, which must end in the network alert.
        cxbike.startPay("0.01;0.6;123;P1;" + Support.baseUrl() + "/prepay", 1, callback); // no order number
        alert("网络连接异常,稍后请重试!");
        ShadowAlertDialog.reset();

        // Port 0 picks a free port; nothing ever accepts on it, so the pre-pay request just waits
        // until back is pressed.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // a pre-pay server that does not answer yet
            cxbike.startPay("0.01;0.6;992;P1;http://127.0.0.1:" + silent.getLocalPort() + "/prepay", 1, callback);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.onBackPressed(); // the back key stops the task
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(!progress.isShowing());
        }
        // After the wait, neither a result activity nor an alert may appear.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no alert after it

        try {
            // A param with four fields throws ArrayIndexOutOfBoundsException, so the fifth field,
            // the URL, is required.
            cxbike.startPay("100;0.6;B;P;", 1, callback);
            fail("a param of four fields");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void alipayStatusCodes() throws Exception {
        // Each Alipay status maps to one letter: 9000 to Y, 6001 to C, 6004 and 8000 to D, and
        // 4000 to N.
        String[][] cases = {{"9000", "Y"}, {"6001", "C"}, {"6004", "D"}, {"8000", "D"}, {"4000", "N"}};
        try {
            for (String[] c : cases) {
                PayTask.setStatusForTest(c[0]);
                cxbike.payWithQid(order("992"), "01", callback);
                assertEquals(c[0], c[1], result());
            }
        } finally {
            // The status is cleared in finally so later tests do not inherit it.
            PayTask.setStatusForTest(null);
        }
    }

    @Test
    public void appsThatAreMissingAskToBeDownloaded() throws Exception {
        // None of these banks' apps is installed. Each must prompt for a download, and the
        // positive button opens an http link while the callback stays empty.
        for (String bank : new String[]{"999", "991", "105"}) {
            cxbike.payWithQid(order(bank), "01", callback);
            alert("您未安装支付控件，是否下载安装？");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent download = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertTrue(bank, download.getDataString().startsWith("http"));
        }
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void ccbPaysThroughItsFormAndApp() throws Exception {
        // Installs the bank's package together with a launcher activity, so the app counts as
        // present.
        install("com.chinamworld.main");
        ComponentName launcher = new ComponentName("com.chinamworld.main", "com.chinamworld.main.Main");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        cxbike.payWithQid(order("105"), "01", callback);
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(CcbPayActivity.class.getName(), page.getComponent().getClassName());
        CcbPayActivity ccb = Robolectric.buildActivity(CcbPayActivity.class, page).setup().get();
        // The CCB page's first content child is the WebView, and it must have been loaded with an
        // HTML form.
        WebView form = (WebView) ((android.view.ViewGroup) ccb.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(form).getLastLoadDataWithBaseURL().data.contains("<form"));

        // With activity checking on, an mbspay: link that nothing handles fails, so the page shows
        // a toast and stays open; with checking off, the link is started and the page finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the app takes no mbspay: link
        assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "mbspay:payid=1"));
        assertTrue(!ccb.isFinishing() && "您未安装支付控件".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "mbspay:payid=1");
        assertEquals("mbspay:payid=1", shadowOf(ccb).getNextStartedActivity().getDataString());
        assertTrue(ccb.isFinishing());
    }

    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(host.getPackageManager()).installPackage(app);
    }

    @Test
    public void unionPayAnswersThroughTheHostActivity() throws Exception {
        install("com.unionpay.uppay");
        // UnionPay answers through onActivityResult on the React context, so the pay page's result
        // is fed back there by hand.
        ReactApplicationContext react = Support.reactContext(host);
        Support.cxbike(react).payWithQid(order("999"), "01", callback);
        idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(host).getNextStartedActivityForResult();
        Activity pay = Robolectric.buildActivity(PayPageActivity.class, page.intent).setup().get();
        react.onActivityResult(page.requestCode, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("C", result());
    }

    @Test
    public void wechatAnswersThroughItsEntryActivity() throws Exception {
        install("com.tencent.mm");
        cxbike.payWithQid(order("991"), "01", callback);
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent entry = shadowOf(host).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), entry.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, entry).setup();
        // Building the entry activity alone delivers "C" straight to the callback, without the
        // result intent.
        assertEquals(Collections.singletonList("C"), callback.calls);
    }

    @Test
    public void noOrderOrNoAnswerGiveTheirAlerts() throws Exception {
        cxbike.payWithQid("TN404", "01", callback); // the platform answers {}
        alert("订单号无效,请重试!");
        String tn = order("992");
        String proxyPort = System.getProperty("http.proxyPort");
        Support.Scripted stopped = new Support.Scripted();
        stopped.stop();
        // Only the proxy port changes, to that of a server that has already stopped, so the
        // platform request fails; finally puts the old value back.
        System.setProperty("http.proxyPort", stopped.url().substring(stopped.url().lastIndexOf(':') + 1));
        try {
            cxbike.payWithQid(tn, "01", callback);
            alert("网络连接异常,稍后请重试!");
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void ezfMpAssistReadsResults() throws Exception {
        // A null intent gives N and an empty one gives C. WeChat codes 0, -2 and -1 give Y, C and
        // N.
        assertEquals("N", EzfMpAssist.analyzeResult(null));
        assertEquals("C", EzfMpAssist.analyzeResult(new Intent()));
        assertEquals("Y", EzfMpAssist.analyzeResult(new Intent().putExtra("CCBPARAM", "ORDER=1&SUCCESS=Y")));
        assertEquals("Y", EzfMpAssist.analyzeWechatResult(0));
        assertEquals("C", EzfMpAssist.analyzeWechatResult(-2));
        assertEquals("N", EzfMpAssist.analyzeWechatResult(-1));

        // payWithQid is called here only to set the scheme that handleIntent answers under; its
        // own task ends in the alert.
        cxbike.payWithQid("TN404", "01", callback); // sets the scheme the results come back under
        alert("订单号无效,请重试!"); // its task ends within this test
        String[][] cases = {{"success", "Y"}, {"fail", "N"}, {"cancel", "C"}};
        for (String[] c : cases) {
            EzfMpAssist.handleIntent(host, new Intent().putExtra("pay_result", c[0]));
            Intent back = shadowOf(host).getNextStartedActivity();
            assertEquals("selsatix10001mobilepay", back.getAction());
            // Each pay_result word comes back as a CCBPARAM of "SUCCESS=" followed by its letter.
            assertEquals("SUCCESS=" + c[1], back.getStringExtra("CCBPARAM"));
        }
    }

    @Test
    public void stationsAndCarParksOnTheMap() {
        cxbike.showBikeStationOnMap("{\"boolResult\":true,\"obj\":[{\"stationname\":\"鹿城站\",\"address\":\"鹿城南路\","
                + "\"description\":\"20个车位\",\"id\":1,\"latitude\":25.04,\"longitude\":101.55,\"stationid\":\"S1\"}]}");
        MapActivity stations = Robolectric.buildActivity(MapActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        com.amap.api.maps.model.Marker station = ((com.amap.api.maps.MapView) ((android.view.ViewGroup)
                stations.findViewById(android.R.id.content)).getChildAt(0)).getMap().getMapScreenMarkers().get(0);
        // The station's name becomes the marker title, and its longitude the marker position.
        assertEquals("鹿城站", station.getTitle());
        assertEquals(101.55, station.getPosition().longitude, 1e-9);

        cxbike.showCarParkingOnMap("{\"boolResult\":true,\"obj\":[{\"name\":\"北停车场\",\"noparknum\":12,\"id\":2,"
                + "\"latitude\":25.05,\"longitude\":101.56,\"type\":\"1\",\"markerList\":[{\"id\":1,\"latitude\":25.051,\"longitude\":101.561}]}]}");
        ParkingMapActivity parks = Robolectric.buildActivity(ParkingMapActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        java.util.List<com.amap.api.maps.model.Marker> markers = ((com.amap.api.maps.MapView) ((android.view.ViewGroup)
                parks.findViewById(android.R.id.content)).getChildAt(0)).getMap().getMapScreenMarkers();
        // One car park with a single markerList entry yields two markers, and the first marker's
        // snippet shows noparknum.
        assertEquals(2, markers.size());
        assertEquals("空余车位：12", markers.get(0).getSnippet());
    }

    @Test
    public void mapDataFailuresGiveTheirToasts() {
        // An empty list, a failed envelope, text that is not JSON, and an item missing fields each
        // give their own toast.
        String[][] stationCases = {{"{\"boolResult\":true,\"obj\":[]}", "无站点数据"}, {"{\"boolResult\":false}", "站点数据获取失败"},
                {"oops", "站点数据解析异常"}, {"{\"boolResult\":true,\"obj\":[{\"stationname\":\"缺地址\"}]}", "站点数据解析异常"}};
        for (String[] c : stationCases) {
            cxbike.showBikeStationOnMap(c[0]);
            assertEquals(c[0], c[1], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        String[][] parkCases = {{"{\"boolResult\":true,\"obj\":[]}", "无停车场数据"}, {"{\"boolResult\":false}", "停车场数据获取失败"},
                {"oops", "停车场数据解析异常"}, {"{\"boolResult\":true,\"obj\":[{\"name\":\"无类型\",\"markerList\":[]}]}", "停车场数据解析异常"}};
        for (String[] c : parkCases) {
            cxbike.showCarParkingOnMap(c[0]);
            assertEquals(c[0], c[1], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // None of the failures may start an activity or reach the callback.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(Collections.emptyList(), callback.calls);
    }
}
