/*
 * Robolectric tests that drive EBikeActivity end to end through the map, the scan notice screen
 * and its dialogs. Each test calls open first, which starts the screen through the module's
 * startEBike from a plain host activity and then feeds it one GPS fix. open also sets the shared
 * controller, screen and map fields that shown and typePlate rely on. The server is either
 * Support.baseUrl() or a Support.Scripted instance whose answers map a request path to the JSON
 * body it returns. Assertions check visible panels, dialog text, toasts, polygons, markers and the
 * calls the Recorder collects.
 */
package com.mibelix;

import static com.mibelix.Support.idleUntil;
import static com.mibelix.Support.inDialog;
import static com.mibelix.Support.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EBikeTest {
    /**
     * These are replaced on every call to open, so a test that opens twice goes on working with
     * the second screen only.
     */
    private ActivityController<EBikeActivity> controller;
    private EBikeActivity screen;
    private AMap map;

    @Before
    public void grant() {
        // Grants camera and both location permissions to the application before each test, before
        // any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the screen through CXBike, as the script does, and gives it its first location fix. */
    private Support.Recorder open(String userId, String baseUrl) {
        // The host only exists to call startEBike; the e-bike screen is then built from the intent
        // the host recorded as started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Support.Recorder callback = new Support.Recorder();
        Support.cxbike(host).startEBike(userId, baseUrl, callback);
        // setup takes the activity through create, start and resume, so the screen is live before
        // the location fix arrives.
        controller = Robolectric.buildActivity(EBikeActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        map = ((MapView) screen.findViewById(R.id.ebike_map_mv)).getMap();
        // Every test gets this same fix, and its latitude is the one the region's first corner is
        // compared with later.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.043264);
        fix.setLongitude(101.552311);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return callback;
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The plate typed on the scan notice screen, handed back to the e-bike screen. */
    private void typePlate(String plate) {
        tap(screen.findViewById(R.id.ebike_ll_scan_unlock));
        // The scan notice screen must have been started for a result under request code 69001.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(69001, request.requestCode);
        ScanNoticeActivity notice = Robolectric.buildActivity(ScanNoticeActivity.class, request.intent).setup().get();
        tap(notice.findViewById(R.id.scan_notice_tv_typein));
        ((EditText) inDialog(R.id.dialog_typein_et_plate)).setText(" " + plate + " ");
        inDialog(R.id.dialog_typein_tv_ensure).performClick();
        assertEquals(69102, shadowOf(notice).getResultCode());
        // The notice screen's result code and intent are handed back against the original request
        // intent, the same way the system would deliver them.
        shadowOf(screen).receiveResult(request.intent, 69102, shadowOf(notice).getResultIntent());
    }

    @Test
    public void rideFromScanToPay() {
        Support.Recorder callback = open("101", Support.baseUrl());
        // Waits until the clusters have settled into four markers, with the single region polygon
        // drawn.
        idleUntil(() -> map.getMapScreenMarkers().size() == 4 && map.getPolygons().size() == 1);
        List<Integer> sizes = new ArrayList<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            // Each marker carries a list as its object, and that list's size is the number of
            // items grouped under the marker.
            sizes.add(((List<?>) marker.getObject()).size());
            if (sizes.get(sizes.size() - 1) == 1) { // "[lng,lat]" read longitude first
                assertEquals(25.04911, marker.getPosition().latitude, 1e-9);
                assertEquals(101.558763, marker.getPosition().longitude, 1e-9);
            }
        }
        // Sorting makes the check independent of marker order; the sizes must be exactly 1, 3, 6
        // and 12.
        Collections.sort(sizes);
        assertEquals(Arrays.asList(1, 3, 6, 12), sizes);

        typePlate("CX0002");
        idleUntil(() -> shown(R.id.ebike_ll_start_ride));
        // region, then no-park, no-pass and two parking lots: the area of another type is dropped
        assertEquals(5, map.getPolygons().size());
        LatLng corner = map.getPolygons().get(0).getPoints().get(0); // the region's first "[lng,lat]"
        assertEquals(25.043264, corner.latitude, 1e-9);
        assertEquals(101.577127, corner.longitude, 1e-9);
        // Only the prefix is checked, so whatever follows the battery figure may change freely.
        assertTrue(((TextView) screen.findViewById(R.id.ebike_tv_start_ride_desc)).getText().toString().startsWith("电量：93.2%"));

        tap(screen.findViewById(R.id.ebike_ll_start_ride));
        // Choosing another bike must bring back the scan panel and hide the top start-ride panel
        // before the same plate is typed again.
        inDialog(R.id.dialog_change_ebike_tv_change).performClick(); // another bike after all
        assertTrue(shown(R.id.ebike_ll_scan_unlock) && !shown(R.id.ebike_ll_start_ride_top));
        typePlate("CX0002");
        idleUntil(() -> shown(R.id.ebike_ll_start_ride) && shown(R.id.ebike_tv_start_ride_desc));
        assertEquals(5, map.getPolygons().size()); // the fences drawn again, not stacked
        tap(screen.findViewById(R.id.ebike_ll_start_ride));
        // Confirming in the change-bike dialog starts the ride, which the riding panel and its
        // plate text confirm.
        inDialog(R.id.dialog_change_ebike_tv_start).performClick();
        idleUntil(() -> shown(R.id.ebike_ll_ridding));
        assertEquals("车辆编号：CX0002", ((TextView) screen.findViewById(R.id.ebike_tv_ridding_plate)).getText().toString());
        assertTrue(shown(R.id.ebike_tv_temporary_lock));
        // The region polygon is held by reference, so the wait below checks that this very object
        // was removed, not just that the count changed.
        Object region = map.getPolygons().get(0);
        controller.pause().resume(); // riding: the fences are redrawn without the region
        idleUntil(() -> !map.getPolygons().contains(region));
        // Five polygons minus the region leaves the four area fences.
        assertEquals(4, map.getPolygons().size());
        tap(screen.findViewById(R.id.ebike_tv_temporary_lock));
        // Locks and then unlocks the bike temporarily, each time waiting for the opposite button
        // to appear; the final toast confirms the unlock.
        inDialog(R.id.dialog_temp_lock_notice_tv_lock).performClick();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_unlock));
        tap(screen.findViewById(R.id.ebike_tv_temporary_unlock));
        inDialog(R.id.dialog_temp_unlock_notice_tv_unlock).performClick();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_lock));
        assertEquals("临时开锁成功", ShadowToast.getTextOfLatestToast());

        // parked outside every parking lot: the dispatch fee, a photo, and its upload
        tap(screen.findViewById(R.id.ebike_tv_end_ride));
        // Waits for both a toast and the out-of-parking dialog, since the end-ride request and the
        // dialog arrive asynchronously.
        idleUntil(() -> ShadowToast.shownToastCount() > 0 && hasDialog(R.id.dialog_out_parking_tv_desc));
        assertTrue(((TextView) inDialog(R.id.dialog_out_parking_tv_desc)).getText().toString().contains("收取5.00元调度费"));
        TextView capture = inDialog(R.id.dialog_out_parking_tv_capture);
        capture.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The capture button must start the camera for a result under request code 79001.
        assertEquals(79001, camera.requestCode);
        // The camera result returns an 8 by 8 bitmap in the "data" extra, after which the same
        // capture button turns into the end-ride action.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("结束行程", capture.getText().toString());
        capture.performClick();
        idleUntil(() -> hasDialog(R.id.dialog_waiting_pay_tv_pay));
        // Ending the ride outside a parking lot must leave a work order with this text on the
        // backend.
        assertTrue(Support.backend().workOrders().contains("停车区外审核"));
        assertTrue(((TextView) inDialog(R.id.dialog_waiting_pay_tv_detail)).getText().toString().contains("调度费 = 5.00"));

        inDialog(R.id.dialog_waiting_pay_tv_pay).performClick();
        // Paying calls the callback once, with an order id string that parses to a positive
        // integer, and closes the screen.
        assertEquals(1, callback.calls.size());
        assertTrue(Integer.parseInt((String) callback.calls.get(0)) > 0);
        assertTrue(screen.isFinishing());
    }

    /**
     * Turns the AssertionError from inDialog into false, so the check can be polled by idleUntil
     * and negated in assertions.
     */
    private static boolean hasDialog(int id) {
        try {
            inDialog(id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static String ok(String obj) {
        // Wraps obj in the success envelope the screen expects.
        return "{\"boolResult\":true,\"obj\":" + obj + "}";
    }

    private static String order(String state, String paystate) {
        // Builds an order response with a fixed id of 77 and plate CX0009; only state and paystate
        // vary between cases.
        return ok("{\"id\":77,\"plateno\":\"CX0009\",\"state\":\"" + state + "\",\"paystate\":\"" + paystate + "\"}");
    }

    @Test
    public void orderStateRebuildsPanelsOnResume() throws Exception {
        Support.Scripted server = new Support.Scripted();
        // With an unlocked order the screen must open straight into the riding panel, with the
        // scan panel hidden.
        server.answers.put("/querymongoorder", order("4", "0")); // unlocked again after a stop
        open("5", server.url());
        idleUntil(() -> shown(R.id.ebike_tv_end_ride));
        assertTrue(shown(R.id.ebike_ll_ridding) && shown(R.id.ebike_tv_temporary_lock) && !shown(R.id.ebike_tv_temporary_unlock));
        assertTrue(!shown(R.id.ebike_ll_scan_unlock));

        server.answers.put("/querymongoorder", order("3", "0")); // locked for a stop
        // The second open builds a new screen and replaces the fields; its callback is the one
        // whose calls are checked at the end.
        Support.Recorder callback = open("5", server.url());
        idleUntil(() -> shown(R.id.ebike_tv_temporary_unlock));
        assertTrue(shown(R.id.ebike_ll_ridding) && shown(R.id.ebike_tv_end_ride) && !shown(R.id.ebike_tv_temporary_lock));
        assertTrue(!shown(R.id.ebike_ll_scan_unlock));

        server.answers.put("/querymongoorder", order("2", "0"));
        // Pausing and resuming makes the screen query the order again; state "2" must switch the
        // buttons back to lock.
        controller.pause().resume();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_lock) && !shown(R.id.ebike_tv_temporary_unlock));
        assertTrue(shown(R.id.ebike_tv_end_ride));

        server.answers.put("/querymongoorder", order("5", "0")); // returned, not yet paid: stays
        controller.pause().resume();
        // Nothing is expected to happen here, so a fixed wait followed by a looper idle stands in
        // for polling.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(callback.calls.isEmpty() && !screen.isFinishing());

        server.answers.put("/querymongoorder", order("5", "1")); // paid: the script hears of it and the page closes
        controller.pause().resume();
        idleUntil(screen::isFinishing);
        // The paid order's id 77 reaches the callback as the string "77", exactly once.
        assertEquals(Collections.singletonList("77"), callback.calls);
        server.stop();
    }

    @Test
    public void dispatchFeeIsTheFirstPositiveOne() throws Exception {
        Support.Scripted server = new Support.Scripted();
        server.answers.put("/querymongoorder", order("1", "0"));
        // Fee amounts are in hundredths. The first dispatch fee of 0 is skipped, 250 is shown as
        // 2.50, and the later 400 is never used.
        server.answers.put("/querymongoorderid", ok("{\"details\":[{\"name\":\"骑行费\",\"amount\":800},"
                + "{\"name\":\"调度费\",\"amount\":0},{\"name\":\"调度费\",\"amount\":250},{\"name\":\"调度费\",\"amount\":400}]}"));
        open("6", server.url());
        idleUntil(() -> shown(R.id.ebike_tv_end_ride));
        tap(screen.findViewById(R.id.ebike_tv_end_ride));
        idleUntil(() -> hasDialog(R.id.dialog_out_parking_tv_desc));
        assertTrue(((TextView) inDialog(R.id.dialog_out_parking_tv_desc)).getText().toString().contains("收取2.50元调度费"));
        // Cancelling closes the dialog, so the next tap can show a new one.
        inDialog(R.id.dialog_out_parking_tv_cancel).performClick();

        // When the only dispatch fee is zero, ending the ride must show the plain end-ride notice
        // and no out-of-parking dialog.
        server.answers.put("/querymongoorderid", ok("{\"details\":[{\"name\":\"骑行费\",\"amount\":800},{\"name\":\"调度费\",\"amount\":0}]}"));
        tap(screen.findViewById(R.id.ebike_tv_end_ride));
        idleUntil(() -> hasDialog(R.id.dialog_end_ride_notice_tv_end));
        assertTrue(!hasDialog(R.id.dialog_out_parking_tv_desc));
        server.stop();
    }

    @Test
    public void serverFailuresShowTheirToasts() throws Exception {
        Support.Scripted server = new Support.Scripted();
        server.answers.put("/bike", "{\"boolResult\":false}");
        // A failed lookup that has a desc shows that desc itself as the toast.
        server.answers.put("/bikeid", "{\"boolResult\":false,\"desc\":\"未找到该电踏车\"}");
        open("8", server.url());
        idleUntil(() -> ShadowToast.showedToast("电踏车列表获取失败"));
        typePlate("CX9999");
        idleUntil(() -> "未找到该电踏车".equals(ShadowToast.getTextOfLatestToast()));

        // A success envelope whose code is FAIL gives the generic status toast and leaves the scan
        // panel in place.
        server.answers.put("/bikeid", ok("{\"code\":\"FAIL\"}"));
        typePlate("CX0003");
        idleUntil(() -> "查询电踏车状态失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.ebike_ll_scan_unlock) && !shown(R.id.ebike_ll_start_ride));

        // The notice screen works without a server, so the plate can still be typed; the request
        // that follows fails to connect.
        server.stop();
        typePlate("CX0003");
        idleUntil(() -> "请求服务器异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clusterIconFollowsItsSize() {
        open("9", Support.baseUrl());
        // A size of 1 gives the plain bike icon rather than a drawn circle, which the matching
        // width confirms.
        assertEquals(screen.getResources().getDrawable(R.drawable.icon_ebike).getIntrinsicWidth(),
                screen.getDrawAble(1).getIntrinsicWidth());
        int[][] colours = {{2, 4, Color.argb(159, 210, 154, 6)}, {5, 9, Color.argb(199, 217, 114, 0)}, {10, 50, Color.argb(235, 215, 66, 2)}};
        for (int[] c : colours) {
            // The step equals the range width, so only the two ends of each range are tested: 2
            // and 4, 5 and 9, 10 and 50.
            for (int size = c[0]; size <= c[1]; size += c[1] - c[0]) {
                Bitmap circle = ((BitmapDrawable) screen.getDrawAble(size)).getBitmap();
                int pixel = circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2);
                // Alpha must match exactly, while each colour channel may be off by 1 to allow for
                // rounding.
                assertEquals("size " + size, Color.alpha(c[2]), Color.alpha(pixel));
                assertEquals("size " + size, Color.red(c[2]), Color.red(pixel), 1);
                assertEquals("size " + size, Color.green(c[2]), Color.green(pixel), 1);
                assertEquals("size " + size, Color.blue(c[2]), Color.blue(pixel), 1);
            }
        }
    }

    @Test
    public void scanNoticeScansOrRefusesAnEmptyPlate() {
        open("10", Support.baseUrl());
        tap(screen.findViewById(R.id.ebike_ll_scan_unlock));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ScanNoticeActivity notice = Robolectric.buildActivity(ScanNoticeActivity.class, request.intent).setup().get();
        tap(notice.findViewById(R.id.scan_notice_tv_typein));
        ((EditText) inDialog(R.id.dialog_typein_et_plate)).setText("   ");
        inDialog(R.id.dialog_typein_tv_ensure).performClick();
        assertEquals("请输入电踏车车牌号", ShadowToast.getTextOfLatestToast());
        assertTrue(!notice.isFinishing());
        inDialog(R.id.dialog_typein_tv_cancel).performClick();

        tap(notice.findViewById(R.id.scan_notice_tv_scan));
        // Choosing to scan ends the notice screen with 69101, and the e-bike screen answers by
        // opening the capture activity under request code 1002.
        assertEquals(69101, shadowOf(notice).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 69101, shadowOf(notice).getResultIntent());
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1002, scan.requestCode);
        assertEquals(com.yzq.zxinglibrary.android.CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanned text is a link whose id parameter carries the plate; once handled, the
        // start-ride panel must appear.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", "https://rental.example/download.html?id=CX0005"));
        idleUntil(() -> shown(R.id.ebike_ll_start_ride));
    }

    private EBikeSettlementActivity settlement(double total, String baseUrl, Support.Recorder callback) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is started first so this callback is registered, then the settlement page is
        // built directly from the extras below.
        Support.cxbike(host).startEBike("11", baseUrl, callback);
        entity.EBikeSettlement settlement = new entity.EBikeSettlement();
        settlement.setOrderId(77);
        settlement.setTotalPrice(total);
        settlement.setDetail(new String[]{"骑行费", "调度费 = 5.00", "优惠券"});
        // UserId goes in as an int here, while startEBike above received it as a string.
        Intent intent = new Intent().putExtra("EBikeSettlement", settlement).putExtra("BaseUrl", baseUrl).putExtra("UserId", 11);
        return Robolectric.buildActivity(EBikeSettlementActivity.class, intent).setup().get();
    }

    private static void report(EBikeSettlementActivity page, String text) {
        ((EditText) page.findViewById(R.id.ebike_settlement_et_report)).setText(text);
        tap(page.findViewById(R.id.ebike_settlement_tv_submit_report));
    }

    @Test
    public void settlementReportsDamageAndPays() {
        Support.Recorder callback = new Support.Recorder();
        EBikeSettlementActivity page = settlement(12.5, Support.baseUrl(), callback);
        // The total is shown as the plain double, 12.5, and the second detail line is shown on its
        // own view.
        assertEquals("金额：12.5", ((TextView) page.findViewById(R.id.ebike_settlement_tv_total)).getText().toString());
        assertEquals("调度费 = 5.00", ((TextView) page.findViewById(R.id.ebike_settlement_tv_detail2)).getText().toString());
        tap(page.findViewById(R.id.ebike_settlement_tv_report_ebike));
        View panel = page.findViewById(R.id.ebike_settlement_rl_report_submit);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Blank report text must be refused with a toast; a real report must hide the panel and
        // create a work order.
        report(page, "  ");
        assertEquals("请输入报损内容", ShadowToast.getTextOfLatestToast());
        report(page, "车铃坏了");
        idleUntil(() -> "报损成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(Support.backend().workOrders().contains("车铃坏了"));

        tap(page.findViewById(R.id.ebike_settlement_tv_pay));
        // Paying hands the order id 77 to the callback as "77" and closes the page.
        assertEquals(Collections.singletonList("77"), callback.calls);
        assertTrue(page.isFinishing());
        // With a total of zero the pay button is not visible.
        assertTrue(settlement(0, Support.baseUrl(), callback).findViewById(R.id.ebike_settlement_tv_pay).getVisibility() != View.VISIBLE);
    }

    @Test
    public void settlementReportFailures() throws Exception {
        Support.Scripted server = new Support.Scripted();
        EBikeSettlementActivity page = settlement(3, server.url(), new Support.Recorder());
        // Both a failed envelope and a success envelope with code FAIL must produce the same
        // report-failure toast.
        server.answers.put("/mongobike/bikeworkOrde", "{\"boolResult\":false}");
        report(page, "刹车失灵");
        idleUntil(() -> "报损失败".equals(ShadowToast.getTextOfLatestToast()));
        // The toasts are cleared so the second wait cannot be satisfied by the first failure's
        // toast.
        ShadowToast.reset();
        server.answers.put("/mongobike/bikeworkOrde", ok("{\"code\":\"FAIL\"}"));
        report(page, "刹车失灵");
        idleUntil(() -> "报损失败".equals(ShadowToast.getTextOfLatestToast()));
        // Once the server is stopped, the report fails to connect and shows the server-error toast
        // instead.
        server.stop();
        report(page, "刹车失灵");
        idleUntil(() -> "请求服务器异常".equals(ShadowToast.getTextOfLatestToast()));
    }
}
