/*
 * A single Robolectric test runs the e-bike start in a fixed order. It starts the back-end, grants
 * permissions and makes a host activity current in a React context. It then calls CXBike's
 * startEBike and replays the intent that call started into a real EBikeActivity. It clicks away
 * the notice dialog, feeds one GPS fix, and polls the map until both cluster markers and fence
 * polygons exist. Main-looper work runs only when the test idles the looper, so each later step
 * depends on the idling before it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mibelix.EBikeActivity;
import com.mibelix.R;

import backend.BackendServer;
import dalroria.BikeModule;
import dalroria.BikePackage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as its script does it: CXBike opens the e-bike screen against the back-end
 * stand-in, a location fix arrives, and the bikes and fences are shown. Prints what the screen
 * shows and saves a screenshot as target/start-ebike.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // The port comes from the system property backend.port, or 9887 when it is unset. The same
        // port goes into the URL handed to startEBike, so the server must be up before that call.
        BackendServer backend = BackendServer.start(Integer.getInteger("backend.port", 9887));
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before any screen is built, so the screen's permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // The script's host screen, and CXBike as the script gets it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Resuming the context with the host makes it the context's current activity, and the
        // start intent is later read from this host's shadow.
        reactContext.onResume(host);
        // Index 0 is the BikeModule, because BikePackage returns a one-element list holding it.
        BikeModule cxbike = (BikeModule) new BikePackage().createNativeModules(reactContext).get(0);
        cxbike.startEBike("1", "http://127.0.0.1:" + backend.port(), new Callback() {
            @Override
            public void invoke(Object... args) {
                // Only the first argument is printed, so the callback must receive at least one.
                System.out.println("回调: " + args[0]);
            }
        });

        // This is the intent startEBike asked the host to start; building the screen from it keeps
        // its extras.
        Intent started = shadowOf(host).getNextStartedActivity();
        EBikeActivity screen = Robolectric.buildActivity(EBikeActivity.class, started).setup().get();
        // Only dialogs that contain the notice's done view are clicked; other shown dialogs stay
        // as they are.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView notice = dialog.findViewById(R.id.dialog_ebike_notice_tv_done);
            if (notice != null) {
                System.out.println("弹窗: 用车须知 -> " + notice.getText());
                notice.performClick();
            }
        }

        // The first location fix, as the device's location service gives it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.043264);
        fix.setLongitude(101.552311);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners the screen registered on the location
        // manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        AMap map = ((MapView) screen.findViewById(R.id.ebike_map_mv)).getMap();
        long end = System.currentTimeMillis() + 15000;
        // The loop runs while markers or polygons are still missing. idle runs queued main-looper
        // tasks, and the short sleep gives other threads time to post results. After 15 seconds
        // the test goes on and prints whatever is there.
        while ((map.getMapScreenMarkers().isEmpty() || map.getPolygons().isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Advancing the clock one second runs tasks posted with a delay, which idle alone leaves
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
        }
        List<Marker> markers = map.getMapScreenMarkers();
        System.out.println("地图: " + markers.size() + " 个聚合点, " + map.getPolygons().size() + " 个围栏");
        for (Marker marker : markers) {
            // getObject holds the cluster's RegionItem list set by ClusterOverlay, so its size is
            // the bike count behind that marker.
            System.out.println("  " + marker.getTitle() + " (" + ((List<?>) marker.getObject()).size() + " 辆) @ "
                    + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        for (Polygon polygon : map.getPolygons()) {
            // toHexString keeps alpha when it is nonzero, e.g. 0x8000FF00 prints as 8000ff00,
            // while 0x0000FF00 prints as ff00.
            System.out.println("  围栏 " + polygon.getPoints().size() + " 点, 颜色 #" + Integer.toHexString(polygon.getFillColor()));
        }

        View root = screen.getWindow().getDecorView();
        // The size follows the qualifiers: 411 by 731 dp at xhdpi (2x) gives about 822 by 1462
        // pixels. Native graphics mode makes the drawing produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        // The path is relative to the working directory, and the target directory must exist or
        // the stream constructor throws.
        File file = new File("target/start-ebike.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: " + file.getAbsolutePath());
        backend.stop();
    }
}
