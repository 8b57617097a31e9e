/*
 * Drives SubstituteDrivingActivity through Robolectric. A plain host activity asks the CXBike
 * module for the screen, and the intent it starts is replayed to build the real activity. The test
 * then feeds that activity geocoder answers, simulated GPS fixes and taps. Replies come either
 * from the shared BackendServer behind Support.baseUrl() or from a Support.Scripted server, whose
 * answers map a test rewrites between taps to reach failure branches. Picker screens are built as
 * separate activities, and their results are handed back with receiveResult.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.AndroidGeocoder;

import entity.PoiResponse;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import util.RecentDestinationUtil;

@RunWith(RobolectricTestRunner.class)
public class SubstituteDrivingTest {
    /**
     * Set by open and read by the text, shown, fix, search, marker and pickRecentDestination
     * helpers, so each test calls open (directly or through openAtTheSquare) before using any of
     * them.
     */
    private ActivityController<SubstituteDrivingActivity> controller;
    private SubstituteDrivingActivity screen;
    private AMap map;

    @Before
    public void grant() {
        // Granted on the application before every test, so the permissions are in place before
        // open creates the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What the device's geocoder answers from now on, for addresses and searches alike. */
    private static void places(String name, String line, double lat, double lon) {
        // Each call replaces the geocoder's list with this one address, so each step that triggers
        // a lookup is preceded by its own places call. With a single result, search can wait for
        // exactly one row.
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(name);
        address.setAddressLine(0, line);
        address.setLocality("楚雄市");
        address.setLatitude(lat);
        address.setLongitude(lon);
        ((ShadowGeocoder) Shadow.extract(AndroidGeocoder.get(RuntimeEnvironment.getApplication())))
                .setFromLocation(Collections.singletonList(address));
    }

    private Support.Recorder open(String userId, String url) {
        // A bare Activity is the current activity of the React context. Robolectric only records
        // the start the module makes through it, so the recorded intent is replayed to build the
        // screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Support.Recorder callback = new Support.Recorder();
        Support.cxbike(host).startSubstituteDriving(userId, "张三", url, callback);
        controller = Robolectric.buildActivity(SubstituteDrivingActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        map = ((MapView) screen.findViewById(R.id.subs_driving_mv)).getMap();
        return callback;
    }

    private void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is simulated on the screen's own LocationManager shadow with the GPS provider,
        // so it reaches listeners the screen registered for that provider.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types a keyword in the POI search and picks the first place found. */
    private void search(String keyword) {
        ((EditText) screen.findViewById(R.id.poi_et_keyword)).setText(keyword);
        ListView list = screen.findViewById(R.id.poi_lv_result);
        // The adapter fills after the asynchronous search, so the test waits on its count.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private Marker marker(String title) {
        // Scans the markers on screen for an exact title match. A null result means no such
        // marker, which callers use to check absence.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Opens the screen against the back-end stand-in, with the first location fix as the start. */
    private Support.Recorder openAtTheSquare(String userId) {
        // The geocoder answer and the first fix share coordinates, so the reverse lookup of that
        // fix gives the square's address line as the start text.
        places("鹿城广场", "楚雄市鹿城广场", 25.043264, 101.552311);
        Support.Recorder callback = open(userId, Support.baseUrl() + "/userorder2");
        fix(25.043264, 101.552311);
        idleUntil(() -> text(R.id.subs_driving_tv_from).equals("楚雄市鹿城广场") && marker("起点") != null);
        return callback;
    }

    /** Picks the 常用目的地 entry at this position; the list it was picked from. */
    private ListView pickRecentDestination(int position) {
        // Support.tap sleeps 310 ms before clicking, so consecutive taps are not dropped by
        // xUtils' 300 ms click guard.
        tap(screen.findViewById(R.id.subs_driving_tv_recent_dest));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        RecentDestinationActivity page = Robolectric.buildActivity(RecentDestinationActivity.class, request.intent).setup().get();
        ListView list = page.findViewById(R.id.recent_dest_lv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        assertEquals(8002, shadowOf(page).getResultCode());
        // The same request intent is passed so the shadow can match it to the recorded request
        // code.
        shadowOf(screen).receiveResult(request.intent, 8002, shadowOf(page).getResultIntent());
        return list;
    }

    /**
     * Runs one order end to end on the shared BackendServer. The destination is set by search,
     * then by dragging the end marker; a brand is picked; the driver is called; the pushed states
     * play out; the destination is changed; and the navigation and dial intents and the final
     * callback are checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images decoded as the start draws them
    public void callADriverToTheEnd() {
        Support.Recorder callback = openAtTheSquare("201");

        places("楚雄火车站", "楚雄市火车站路", 25.0301, 101.5602);
        tap(screen.findViewById(R.id.subs_driving_tv_destination));
        assertTrue(shown(R.id.subs_driving_ll_poi));
        search("火车站");
        idleUntil(() -> map.getPolylines().size() == 1 && shown(R.id.subs_driving_tv_call));
        // After a search the destination shows the feature name, while after the drag below it
        // shows the address line.
        assertEquals("楚雄火车站", text(R.id.subs_driving_tv_destination));

        places("彝人古镇", "楚雄市彝人古镇", 25.0502, 101.5301);
        // places is reset first so the reverse lookup that follows the drag answers with the new
        // place.
        map.dragMarker(marker("终点"), new LatLng(25.0502, 101.5301));
        idleUntil(() -> text(R.id.subs_driving_tv_destination).equals("楚雄市彝人古镇"));

        tap(screen.findViewById(R.id.subs_driving_tv_carbrand));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7001, request.requestCode);
        CarBrandActivity brands = Robolectric.buildActivity(CarBrandActivity.class, request.intent).setup().get();
        ListView letters = brands.findViewById(R.id.carbrand_lv_firstletter);
        ListView brandList = brands.findViewById(R.id.carbrand_lv_brand);
        // The letter list is full right after setup, while the brand list fills from the network,
        // so only the brand list is waited on. After letter position 2 is clicked, it narrows from
        // 8 rows to 4.
        assertEquals(27, letters.getAdapter().getCount());
        idleUntil(() -> brandList.getAdapter().getCount() == 8);
        letters.performItemClick(letters.getAdapter().getView(2, null, letters), 2, 0); // "B"
        idleUntil(() -> brandList.getAdapter().getCount() == 4);
        // The row is built outside the list and its logo arrives later, so the width is polled on
        // this same row view.
        View row = brandList.getAdapter().getView(0, null, brandList);
        ImageView logo = row.findViewById(R.id.item_car_brand_iv_logo);
        idleUntil(() -> logo.getDrawable().getIntrinsicWidth() == 32); // the served logo, not the 48 px loading image
        String brand = ((TextView) row.findViewById(R.id.item_car_brand_tv_brand)).getText().toString();
        brandList.performItemClick(row, 0, 0);
        assertEquals(8001, shadowOf(brands).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 8001, shadowOf(brands).getResultIntent());
        assertEquals(brand, ((EditText) screen.findViewById(R.id.subs_driving_et_brand)).getText().toString());

        ((EditText) screen.findViewById(R.id.subs_driving_et_plate)).setText("云E12345");
        // From here the screen polls the back end. BackendServer.pushData answers with the order's
        // state and then advances it through 0, 2, 3, 4 and 5, ending the order once 5 has been
        // reported, so the panels change with no further input.
        tap(screen.findViewById(R.id.subs_driving_ll_call));
        idleUntil(() -> shown(R.id.rl_calling));
        idleUntil(() -> text(R.id.in_service_tv_title).equals("等待司机到达"));
        assertTrue(shown(R.id.ll_in_service) && shown(R.id.in_service_tv_cancel) && !shown(R.id.rl_calling));
        idleUntil(() -> text(R.id.in_service_tv_title).equals("代驾服务中"));
        assertTrue(!shown(R.id.in_service_tv_cancel) && !shown(R.id.in_service_tv_navi));
        idleUntil(() -> shown(R.id.in_service_tv_navi) && shown(R.id.in_service_tv_change_dest));

        places("楚雄东站", "楚雄市东站路", 25.0401, 101.5801);
        tap(screen.findViewById(R.id.in_service_tv_change_dest));
        tap(screen.findViewById(R.id.subs_driving_tv_changedest));
        search("东站");
        assertTrue(marker("") == null && !shown(R.id.subs_driving_ll_call)); // not before it is confirmed
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog makes BackendServer.changeEnd store the new end on the active
        // order; the toast shows the screen saw success.
        idleUntil(() -> "目的地修改成功".equals(ShadowToast.getTextOfLatestToast()));

        tap(screen.findViewById(R.id.in_service_tv_navi));
        Intent navi = shadowOf(screen).getNextStartedActivity();
        // The geo: URI starts with the confirmed destination's coordinates, so navigation follows
        // the change rather than the dragged end.
        assertTrue(navi.getDataString().startsWith("geo:25.0401,101.5801"));
        tap(screen.findViewById(R.id.in_service_tv_call));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        idleUntil(() -> callback.calls.size() == 1);
        assertTrue(screen.isFinishing());
        // The head of the saved destinations is the end dragged before the call; neither the
        // searched station nor the later change takes that place.
        assertEquals("楚雄市彝人古镇", new RecentDestinationUtil(screen).getDestList().get(0).getTitle());
    }

    private static PoiResponse poi(String title, double lat, double lon) {
        PoiResponse poi = new PoiResponse();
        poi.setTitle(title);
        poi.setAddress(title + "路1号");
        poi.setLatitude(lat);
        poi.setLongitude(lon);
        return poi;
    }

    @Test
    public void callChecksRecentDestinationAndCancel() throws Exception {
        // A Scripted server answers 404 with an empty body for any path until an answer is put for
        // a matching path ending.
        Support.Scripted server = new Support.Scripted();
        open("202", server.url());
        // Built with no intent while no destination is saved, the picker shows this toast.
        RecentDestinationActivity none = Robolectric.buildActivity(RecentDestinationActivity.class).setup().get();
        assertEquals("无常用目的地", ShadowToast.getTextOfLatestToast());
        RecentDestinationUtil recent = new RecentDestinationUtil(screen);
        recent.addDest(poi("楚雄火车站", 25.03, 101.56));
        recent.addDest(poi("彝人古镇", 25.05, 101.53));
        recent.addDest(poi("火车站", 25.03, 101.56)); // the same place again: one entry, now first

        // After the three adds the list is [火车站, 彝人古镇]. The third entry has the first one's
        // coordinates and replaces it at the front, so position 1 picks 彝人古镇.
        ListView list = pickRecentDestination(1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("火车站", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_recentdest_tv_title)).getText().toString());
        assertEquals("彝人古镇", text(R.id.subs_driving_tv_destination));

        EditText brand = screen.findViewById(R.id.subs_driving_et_brand);
        EditText plate = screen.findViewById(R.id.subs_driving_et_plate);
        // An empty brand is refused. Of the plates tried, those of 6 and 9 characters are refused,
        // while 7 (云E12345, used elsewhere) and 8 (云E1234D5) pass.
        brand.setText("");
        tap(screen.findViewById(R.id.subs_driving_ll_call));
        assertEquals("请选择车辆品牌", ShadowToast.getTextOfLatestToast());
        brand.setText("宝马");
        for (String wrong : new String[]{"云E1234", "云E1234567"}) {
            plate.setText(wrong);
            tap(screen.findViewById(R.id.subs_driving_ll_call));
            assertEquals("请填入正确车牌号", ShadowToast.getTextOfLatestToast());
        }
        plate.setText("云E1234D5");
        // Answers are keyed by path ending, so /createOrder matches whatever base path the Url
        // extra carried. Rewriting the entry between taps moves from the failure branch to
        // success.
        server.answers.put("/createOrder", "{\"boolResult\":false}");
        tap(screen.findViewById(R.id.subs_driving_ll_call));
        idleUntil(() -> "请求呼叫代驾失败".equals(ShadowToast.getTextOfLatestToast()));
        server.answers.put("/createOrder", "{\"boolResult\":true,\"obj\":55}");
        tap(screen.findViewById(R.id.subs_driving_ll_call));
        idleUntil(() -> shown(R.id.rl_calling));
        // A successful call stores the brand in the "car" preferences under carBrand.
        assertEquals("宝马", screen.getSharedPreferences("car", Context.MODE_PRIVATE).getString("carBrand", ""));

        server.answers.put("/DeleteOrder", "{\"boolResult\":false}");
        tap(screen.findViewById(R.id.calling_tv_cancel));
        idleUntil(() -> "请求取消订单失败".equals(ShadowToast.getTextOfLatestToast()));
        server.answers.put("/DeleteOrder", "{\"boolResult\":true}");
        tap(screen.findViewById(R.id.calling_tv_cancel));
        idleUntil(() -> !shown(R.id.rl_calling) && shown(R.id.subs_driving_tv_call));
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String push(int state, int orderId) {
        // userpushmsg and userpushdriver are JSON text inside JSON, hence the double escaping.
        // Only the state and the order id vary between calls.
        return "{\"boolResult\":true,\"obj\":{\"orderstate\":" + state + ",\"orderid\":" + orderId + ","
                + "\"userpushmsg\":\"{\\\"id\\\":" + orderId + ",\\\"startaddress\\\":\\\"鹿城广场\\\",\\\"endaddress\\\":\\\"火车站\\\","
                + "\\\"startlatitude\\\":25.04,\\\"startlongitude\\\":101.55,\\\"endlatitude\\\":25.03,\\\"endlongitude\\\":101.56,"
                + "\\\"mileage\\\":3.5,\\\"totalprice\\\":21.5}\","
                + "\"userpushdriver\":\"{\\\"servername\\\":\\\"李师傅\\\",\\\"certno\\\":\\\"532301198506121234\\\","
                + "\\\"officephone\\\":\\\"13800000000\\\",\\\"latitude\\\":25.041,\\\"longitude\\\":101.551}\"}}";
    }

    @Test
    public void aDraggedRecentDestinationIsTheOrdersEnd() throws Exception {
        // BackendServer keeps at most one active drive order per user id and refuses a second, so
        // each test opens with its own id.
        openAtTheSquare("205");
        new RecentDestinationUtil(screen).addDest(poi("彝人古镇", 25.05, 101.53));
        pickRecentDestination(0);

        places("楚雄东站", "楚雄市东站路", 25.0401, 101.5801);
        map.dragMarker(marker("终点"), new LatLng(25.0401, 101.5801));
        idleUntil(() -> text(R.id.subs_driving_tv_destination).equals("楚雄市东站路"));
        ((EditText) screen.findViewById(R.id.subs_driving_et_brand)).setText("宝马");
        ((EditText) screen.findViewById(R.id.subs_driving_et_plate)).setText("云E12345");
        tap(screen.findViewById(R.id.subs_driving_ll_call));
        idleUntil(() -> shown(R.id.rl_calling));
        // A direct POST reads the order back, showing that the dragged address, not the picked
        // recent one, was sent as endaddress.
        String order = com.selsatix.utils.HttpUtils.doPost(Support.baseUrl() + "/userorder2/getUserOrder",
                Collections.singletonMap("userid", "205"));
        assertEquals("楚雄市东站路", new org.json.JSONObject(order).getJSONObject("obj").getString("endaddress"));
        controller.pause().stop().destroy();
    }

    @Test
    public void pushedStatesDriveThePanels() throws Exception {
        Support.Scripted server = new Support.Scripted();
        // The state is set before open so the screen's first poll already finds an order in state
        // 0.
        server.answers.put("/getuserpushdata", push(0, 31));
        Support.Recorder callback = open("203", server.url());
        idleUntil(() -> shown(R.id.rl_calling));

        server.answers.put("/getuserpushdata", push(2, 31));
        idleUntil(() -> shown(R.id.ll_in_service));
        assertEquals("等待司机到达", text(R.id.in_service_tv_title));
        // The expected age is computed from the current year at run time, so the assertion does
        // not go stale.
        assertEquals("年龄：" + (Calendar.getInstance().get(Calendar.YEAR) - 1985), text(R.id.in_service_tv_driver_age));
        assertEquals("身份证：5323011985061******", text(R.id.in_service_tv_driver_idnum));
        assertEquals("当前里程：3.5 公里", text(R.id.in_service_tv_distance));
        assertEquals("21.5 元", text(R.id.in_service_tv_fee));
        assertTrue(!shown(R.id.in_service_tv_navi) && !shown(R.id.rl_calling));
        // Polling answers with no order before the cancel, so the next poll does not bring the
        // in-service panel back.
        server.answers.put("/getuserpushdata", "{\"boolResult\":false}");
        server.answers.put("/DeleteOrder", "{\"boolResult\":true}");
        tap(screen.findViewById(R.id.in_service_tv_cancel));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !shown(R.id.ll_in_service) && shown(R.id.subs_driving_tv_call));

        server.answers.put("/getuserpushdata", push(7, 32)); // the driver declined: the order can be cancelled
        idleUntil(() -> shown(R.id.ll_in_service));
        assertEquals("司机未接单", text(R.id.in_service_tv_title));
        assertTrue(shown(R.id.in_service_tv_cancel) && !shown(R.id.in_service_tv_navi));

        // State 6 for order 32 ends the screen: the callback receives the order id as a string.
        server.answers.put("/getuserpushdata", push(6, 32));
        idleUntil(() -> callback.calls.size() == 1);
        assertEquals("32", callback.calls.get(0));
        assertTrue(screen.isFinishing());
        server.stop();
    }

    @Test
    public void carBrandFailures() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        Support.Scripted server = new Support.Scripted();
        // CarBrandActivity is given no URL, so the proxy port is pointed at the Scripted server.
        // The port is parsed from after the last colon of its URL, and the old value is put back
        // in finally.
        System.setProperty("http.proxyPort", String.valueOf(server.url().substring(server.url().lastIndexOf(':') + 1)));
        try {
            server.answers.put("/getCarBrandList", "oops");
            Robolectric.buildActivity(CarBrandActivity.class).setup();
            idleUntil(() -> "数据解析异常".equals(ShadowToast.getTextOfLatestToast()));
            // Once the server is stopped, the same request fails at the connection and the other
            // error toast appears.
            server.stop();
            Robolectric.buildActivity(CarBrandActivity.class).setup();
            idleUntil(() -> "请求服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    private static SubsDrivingRouteActivity route(int orderId, String baseUrl) {
        Intent intent = new Intent().putExtra("OrderId", orderId).putExtra("BaseUrl", baseUrl);
        return Robolectric.buildActivity(SubsDrivingRouteActivity.class, intent).setup().get();
    }

    @Test
    public void routeTraceOfAnOrder() throws Exception {
        // The order is created straight through HttpUtils to get an id whose trace BackendServer
        // builds from these coordinates.
        java.util.Map<String, String> order = new java.util.HashMap<>();
        order.put("userid", "204");
        order.put("username", "张三");
        order.put("startlatitude", "25.04");
        order.put("startlongitude", "101.55");
        order.put("endlatitude", "25.03");
        order.put("endlongitude", "101.56");
        order.put("startaddress", "鹿城广场");
        order.put("endaddress", "火车站");
        order.put("platenumber", "云E12345");
        order.put("carbrand", "宝马");
        int id = new org.json.JSONObject(com.selsatix.utils.HttpUtils.doPost(
                Support.baseUrl() + "/userorder2/createOrder", order)).getInt("obj");

        SubsDrivingRouteActivity page = route(id, Support.baseUrl());
        AMap routeMap = ((MapView) page.findViewById(R.id.subs_driving_route_map_mv)).getMap();
        idleUntil(() -> routeMap.getPolylines().size() == 1);
        // orderTrace returns 10 evenly spaced points, and the camera centres near 25.035, the
        // midpoint of 25.04 and 25.03.
        assertEquals(10, routeMap.getPolylines().get(0).getPoints().size());
        assertEquals(2, routeMap.getMapScreenMarkers().size());
        LatLng start = routeMap.getMapScreenMarkers().get(0).getPosition();
        assertEquals("起点", routeMap.getMapScreenMarkers().get(0).getTitle());
        assertEquals(25.04, start.latitude, 1e-6);
        assertEquals(101.55, start.longitude, 1e-6);
        assertEquals(25.035, routeMap.getCameraPosition().target.latitude, 1e-3);

        route(99999, Support.baseUrl());
        idleUntil(() -> "轨迹获取失败".equals(ShadowToast.getTextOfLatestToast()));
        Support.Scripted server = new Support.Scripted();
        server.answers.put("/djorder/getOrderTrace", "{\"boolResult\":true,\"obj\":{\"addressMap\":{\"startLatiude\":25.02,"
                + "\"startLongitude\":101.5,\"endlatitude\":25.06,\"endLongitude\":101.54}}}"); // no trace yet
        // With no positionList, the camera centres on the addressMap: the midpoint of 25.02 and
        // 25.06 is 25.04, checked to 1e-6.
        AMap untraced = ((MapView) route(id, server.url()).findViewById(R.id.subs_driving_route_map_mv)).getMap();
        idleUntil(() -> Math.abs(untraced.getCameraPosition().target.latitude - 25.04) < 1e-6);
        server.answers.put("/djorder/getOrderTrace", "oops");
        route(id, server.url());
        idleUntil(() -> "数据解析异常".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        route(id, server.url());
        idleUntil(() -> "请求服务器异常".equals(ShadowToast.getTextOfLatestToast()));
    }
}
