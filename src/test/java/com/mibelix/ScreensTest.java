/*
 * Builds each listed activity with Robolectric from an intent carrying the extras it reads, runs
 * it through setup, and asserts it has a content view and that every field it declares with
 * @ViewInject was filled. It then takes the activity through pause, stop and destroy before the
 * next one is built.
 */
package com.mibelix;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.selsatix.ezfmp.CcbPayActivity;
import com.yzq.zxinglibrary.android.CaptureActivity;

import entity.BikeStation;
import entity.CarParking;
import entity.EBikeSettlement;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xutils.view.annotation.ViewInject;

/** Every screen opens from an intent with the extras it reads, its layout and injected views in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setClass fills in only the component, so the caller's action and extras reach the activity
     * unchanged. A failing assertion's message is the class's simple name, or Class.field for an
     * injected view.
     */
    private void opens(Class<? extends Activity> type, Intent intent) throws Exception {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        assertNotNull(type.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
        // getDeclaredFields lists only fields declared on the class itself, so @ViewInject fields
        // inherited from a superclass are not checked.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(ViewInject.class)) {
                field.setAccessible(true);
                assertNotNull(type.getSimpleName() + "." + field.getName(), field.get(activity));
            }
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // Support.baseUrl() starts the shared BackendServer on first use and sets http.proxyPort
        // to its port, so it runs before any screen loads data.
        String url = Support.baseUrl();
        opens(EBikeActivity.class, new Intent().putExtra("UserId", "1").putExtra("BaseUrl", url));
        opens(ScanNoticeActivity.class, new Intent());
        EBikeSettlement settlement = new EBikeSettlement();
        settlement.setDetail(new String[]{"骑行费", "调度费 = 5.00", "优惠"});
        opens(EBikeSettlementActivity.class, new Intent().putExtra("EBikeSettlement", settlement)
                .putExtra("BaseUrl", url).putExtra("UserId", 1));
        // The Url extra is the base URL plus /userorder2, the same form SubstituteDrivingTest
        // passes through the CXBike module.
        opens(SubstituteDrivingActivity.class, new Intent().putExtra("UserId", "1")
                .putExtra("UserName", "张三").putExtra("Url", url + "/userorder2"));
        opens(CarBrandActivity.class, new Intent());
        opens(RecentDestinationActivity.class, new Intent());
        opens(SubsDrivingRouteActivity.class, new Intent().putExtra("OrderId", 1).putExtra("BaseUrl", url));
        BikeStation station = new BikeStation();
        station.setStationName("站点");
        ArrayList<BikeStation> stations = new ArrayList<>();
        stations.add(station);
        opens(MapActivity.class, new Intent().putExtra("StationList", stations));
        CarParking parking = new CarParking();
        parking.setMarkerList(new ArrayList<>());
        ArrayList<CarParking> parkings = new ArrayList<>();
        parkings.add(parking);
        opens(ParkingMapActivity.class, new Intent().putExtra("CarParkingList", parkings));
        opens(CcbPayActivity.class, new Intent().putExtra("data", "<form></form>"));
        opens(CaptureActivity.class, new Intent());
        // This screen gets only an action string and no extras.
        opens(PayResultActivity.class, new Intent("selsatix10001mobilepay"));
    }
}
