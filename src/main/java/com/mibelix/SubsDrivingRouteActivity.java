/*
 * Draws the route of one driving order on an AMap map. onCreate reads the order id and server root
 * from the intent, sets up the map and starts one request. Its callback places start and end
 * markers, draws the recorded trace as a line and fits the camera to it. The remaining lifecycle
 * methods pass each matching event on to mMapView.
 */
package com.mibelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 代驾行驶轨迹
 */
@ContentView(R.layout.activity_subsdriving_route)
public class SubsDrivingRouteActivity extends Activity{
    @ViewInject(R.id.subs_driving_route_map_mv)
    private MapView mMapView;
    /**
     * Taken once from mMapView after mMapView.onCreate has run; every marker, line and camera move
     * goes through it.
     */
    private AMap aMap;

    /**
     * Is 0 when the intent lacks OrderId, and is sent unchanged in the request body.
     */
    private int orderId;
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        orderId = getIntent().getIntExtra("OrderId",0);
        baseUrl = getIntent().getStringExtra("BaseUrl");
        // A missing BaseUrl extra falls back to a fixed server root instead of building a URL from
        // null.
        if (baseUrl == null){
            baseUrl = "http://203.0.113.10:9887";
        }

        // MapView must receive onCreate with the saved state before getMap is called, so this call
        // stays ahead of the block below.
        mMapView.onCreate(savedInstanceState);
        if (aMap == null){
            aMap = mMapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            // Hides the built-in my-location button; this screen only shows a past route.
            settings.setMyLocationButtonEnabled(false);
        }
        // Zoom 15 and a fixed centre form the view shown until the response moves the camera to
        // fit the route.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(25.043264,101.552311)));

        getRoutePoints();
    }

    /**
     * 请求服务器获取代驾行驶轨迹
     */
    private void getRoutePoints() {
        RequestParams params = new RequestParams(baseUrl + "/djorder/getOrderTrace");
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("orderid",orderId);
        Gson gson = new Gson();
        // The body is sent as a JSON object rather than form fields: orderId 42 gives
        // {"orderid":42}.
        String requestJson = gson.toJson(map);
        params.setAsJsonContent(true);
        params.setBodyContent(requestJson);

        final ProgressDialog pd = ProgressDialog.show(SubsDrivingRouteActivity.this,"","获取轨迹中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd!=null){
                    pd.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("boolResult")){
                        //from obj
                        JSONObject obj = jsonObject.optJSONObject("obj");

                        //from addressMap
                        JSONObject addressMap = obj.optJSONObject("addressMap");
                        // The keys here and in the trace points, such as startLatiude and latiude,
                        // are read exactly as spelled; changing the spelling stops the values from
                        // being found.
                        double startLat = addressMap.optDouble("startLatiude");
                        double startLon = addressMap.optDouble("startLongitude");
                        double endLat = addressMap.optDouble("endlatitude");
                        double endLon = addressMap.optDouble("endLongitude");

                        //addMarker
                        aMap.addMarker(new MarkerOptions().
                                position(new LatLng(startLat, startLon)).
                                title("起点").
                                icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                                        getResources(), R.drawable.amap_start))));
                        aMap.addMarker(new MarkerOptions().
                                position(new LatLng(endLat, endLon)).title("终点").
                                icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                                        getResources(), R.drawable.amap_end))));

                        //from positionList
                        JSONArray arr = obj.optJSONArray("positionList");
                        List<LatLng> list = new ArrayList<LatLng>();
                        // A missing positionList leaves list empty instead of throwing, and the
                        // bounds step below handles that case.
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject po = arr.optJSONObject(i);
                            list.add(new LatLng(po.optDouble("latiude"),po.optDouble("longitude")));
                        }
                        // Draws the trace in point order as a blue line of width 20. An empty list
                        // adds a line with no points.
                        aMap.addPolyline(new PolylineOptions().
                                addAll(list).width(20).
                                color(Color.BLUE));

                        // The bounds cover only the trace points; the start and end markers are
                        // added to them only when the trace has no points.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        if (list.isEmpty()) {
                            builder.include(new LatLng(startLat, startLon)).include(new LatLng(endLat, endLon));
                        }
                        for (int i = 0; i < list.size(); i++) {
                            builder.include(list.get(i));
                        }
                        // A padding of 200 keeps the outermost points away from the map edges.
                        // This move replaces the fixed view set in onCreate.
                        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                    }else {
                        // A false boolResult leaves the map at its initial view with no markers or
                        // line.
                        Toast.makeText(SubsDrivingRouteActivity.this,"轨迹获取失败",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SubsDrivingRouteActivity.this,"数据解析异常",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd!=null){
                    pd.dismiss();
                }
                Toast.makeText(SubsDrivingRouteActivity.this,"请求服务器异常",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Together with onResume, onPause and onSaveInstanceState, this forwards the matching
        // activity event to mMapView, so the map's own state and resources follow the activity's
        // lifecycle.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map store its state in outState, so the next onCreate can hand it back through
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }
}
