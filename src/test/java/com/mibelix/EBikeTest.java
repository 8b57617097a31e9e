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
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EBikeTest {
    private ActivityController<EBikeActivity> controller;
    private EBikeActivity screen;
    private AMap map;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the screen through CXBike, as the script does, and gives it its first location fix. */
    private Support.Recorder open(String userId, String baseUrl) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Support.Recorder callback = new Support.Recorder();
        Support.cxbike(host).startEBike(userId, baseUrl, callback);
        controller = Robolectric.buildActivity(EBikeActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        map = ((MapView) screen.findViewById(R.id.ebike_map_mv)).getMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.043264);
        fix.setLongitude(101.552311);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return callback;
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The plate typed on the scan notice screen, handed back to the e-bike screen. */
    private void typePlate(String plate) {
        tap(screen.findViewById(R.id.ebike_ll_scan_unlock));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(69001, request.requestCode);
        ScanNoticeActivity notice = Robolectric.buildActivity(ScanNoticeActivity.class, request.intent).setup().get();
        tap(notice.findViewById(R.id.scan_notice_tv_typein));
        ((EditText) inDialog(R.id.dialog_typein_et_plate)).setText(" " + plate + " ");
        inDialog(R.id.dialog_typein_tv_ensure).performClick();
        assertEquals(69102, shadowOf(notice).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 69102, shadowOf(notice).getResultIntent());
    }

    @Test
    public void rideFromScanToPay() {
        Support.Recorder callback = open("101", Support.baseUrl());
        idleUntil(() -> map.getMapScreenMarkers().size() == 4 && map.getPolygons().size() == 1);

        typePlate("CX0002");
        idleUntil(() -> shown(R.id.ebike_ll_start_ride));
        // region, then no-park, no-pass and two parking lots: the area of another type is dropped
        assertEquals(5, map.getPolygons().size());
        assertTrue(((TextView) screen.findViewById(R.id.ebike_tv_start_ride_desc)).getText().toString().startsWith("电量：93.2%"));

        tap(screen.findViewById(R.id.ebike_ll_start_ride));
        inDialog(R.id.dialog_change_ebike_tv_start).performClick();
        idleUntil(() -> shown(R.id.ebike_ll_ridding));
        assertEquals("车辆编号：CX0002", ((TextView) screen.findViewById(R.id.ebike_tv_ridding_plate)).getText().toString());

        controller.pause().resume();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_lock));
        tap(screen.findViewById(R.id.ebike_tv_temporary_lock));
        inDialog(R.id.dialog_temp_lock_notice_tv_lock).performClick();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_unlock));
        tap(screen.findViewById(R.id.ebike_tv_temporary_unlock));
        inDialog(R.id.dialog_temp_unlock_notice_tv_unlock).performClick();
        idleUntil(() -> shown(R.id.ebike_tv_temporary_lock));
        assertEquals("临时开锁成功", ShadowToast.getTextOfLatestToast());

        // parked outside every parking lot: the dispatch fee, a photo, and its upload
        tap(screen.findViewById(R.id.ebike_tv_end_ride));
        idleUntil(() -> ShadowToast.shownToastCount() > 0 && hasDialog(R.id.dialog_out_parking_tv_desc));
        assertTrue(((TextView) inDialog(R.id.dialog_out_parking_tv_desc)).getText().toString().contains("收取5.00元调度费"));
        TextView capture = inDialog(R.id.dialog_out_parking_tv_capture);
        capture.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(79001, camera.requestCode);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("结束行程", capture.getText().toString());
        capture.performClick();
        idleUntil(() -> hasDialog(R.id.dialog_waiting_pay_tv_pay));
        assertTrue(Support.backend().workOrders().contains("停车区外审核"));
        assertTrue(((TextView) inDialog(R.id.dialog_waiting_pay_tv_detail)).getText().toString().contains("调度费 = 5.00"));

        inDialog(R.id.dialog_waiting_pay_tv_pay).performClick();
        assertEquals(1, callback.calls.size());
        assertTrue(Integer.parseInt((String) callback.calls.get(0)) > 0);
        assertTrue(screen.isFinishing());
    }

    private static boolean hasDialog(int id) {
        try {
            inDialog(id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
