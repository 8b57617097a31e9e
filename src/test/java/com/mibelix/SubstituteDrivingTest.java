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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import util.RecentDestinationUtil;

@RunWith(RobolectricTestRunner.class)
public class SubstituteDrivingTest {
    private ActivityController<SubstituteDrivingActivity> controller;
    private SubstituteDrivingActivity screen;
    private AMap map;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.LOCATION_HARDWARE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What the device's geocoder answers from now on, for addresses and searches alike. */
    private static void places(String name, String line, double lat, double lon) {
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
        idleUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void callADriverToTheEnd() {
        places("鹿城广场", "楚雄市鹿城广场", 25.043264, 101.552311);
        Support.Recorder callback = open("201", Support.baseUrl() + "/userorder2");
        fix(25.043264, 101.552311);
        idleUntil(() -> text(R.id.subs_driving_tv_from).equals("楚雄市鹿城广场") && marker("起点") != null);

        places("楚雄火车站", "楚雄市火车站路", 25.0301, 101.5602);
        tap(screen.findViewById(R.id.subs_driving_tv_destination));
        assertTrue(shown(R.id.subs_driving_ll_poi));
        search("火车站");
        idleUntil(() -> map.getPolylines().size() == 1 && shown(R.id.subs_driving_tv_call));
        assertEquals("楚雄火车站", text(R.id.subs_driving_tv_destination));

        places("彝人古镇", "楚雄市彝人古镇", 25.0502, 101.5301);
        map.dragMarker(marker("终点"), new LatLng(25.0502, 101.5301));
        idleUntil(() -> text(R.id.subs_driving_tv_destination).equals("楚雄市彝人古镇"));

        tap(screen.findViewById(R.id.subs_driving_tv_carbrand));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7001, request.requestCode);
        CarBrandActivity brands = Robolectric.buildActivity(CarBrandActivity.class, request.intent).setup().get();
        ListView letters = brands.findViewById(R.id.carbrand_lv_firstletter);
        ListView brandList = brands.findViewById(R.id.carbrand_lv_brand);
        assertEquals(27, letters.getAdapter().getCount());
        idleUntil(() -> brandList.getAdapter().getCount() == 8);
        letters.performItemClick(letters.getAdapter().getView(2, null, letters), 2, 0); // "B"
        idleUntil(() -> brandList.getAdapter().getCount() == 4);
        View row = brandList.getAdapter().getView(0, null, brandList);
        String brand = ((TextView) row.findViewById(R.id.item_car_brand_tv_brand)).getText().toString();
        brandList.performItemClick(row, 0, 0);
        assertEquals(8001, shadowOf(brands).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 8001, shadowOf(brands).getResultIntent());
        assertEquals(brand, ((EditText) screen.findViewById(R.id.subs_driving_et_brand)).getText().toString());

        ((EditText) screen.findViewById(R.id.subs_driving_et_plate)).setText("云E12345");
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
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "目的地修改成功".equals(ShadowToast.getTextOfLatestToast()));

        tap(screen.findViewById(R.id.in_service_tv_navi));
        Intent navi = shadowOf(screen).getNextStartedActivity();
        assertTrue(navi.getDataString().startsWith("geo:25.0401,101.5801"));
        tap(screen.findViewById(R.id.in_service_tv_call));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        idleUntil(() -> callback.calls.size() == 1);
        assertTrue(screen.isFinishing());
        assertEquals("楚雄火车站", new RecentDestinationUtil(screen).getDestList().get(0).getTitle());
    }
}
