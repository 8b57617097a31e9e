/*
 * Shows markers on a MapView built in code, then moves the camera so every marker fits. addMarkers
 * is the hook: it adds the markers and puts each position into the bounds builder. This class
 * reads "StationList" and subclasses read other extras. Each lifecycle callback is forwarded to
 * the MapView, which needs them to start, pause, save and release its map.
 */
package com.mibelix;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import entity.BikeStation;

import java.util.List;

/**
 * 在地图上显示站点（Intent中的"StationList"），视角覆盖全部站点
 */
public class MapActivity extends Activity {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMapView = new MapView(this);
        setContentView(mMapView);
        // The MapView's onCreate must run before getMap is used.
        mMapView.onCreate(savedInstanceState);
        AMap aMap = mMapView.getMap();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        addMarkers(aMap, builder);
        // The camera fits the bounds of every included point, with 100 px padding on each side.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    /**
     * 添加标记点，并把其位置加入视角范围
     */
    protected void addMarkers(AMap aMap, LatLngBounds.Builder builder) {
        // The extra must be a non-null serialised list of BikeStation.
        List<BikeStation> stationList = (List<BikeStation>) getIntent().getSerializableExtra("StationList");
        for (BikeStation station : stationList) {
            LatLng latLng = new LatLng(station.getLatitude(), station.getLontitude());
            aMap.addMarker(new MarkerOptions().position(latLng)
                    .title(station.getStationName())
                    .snippet(station.getAddress() + "\n" + station.getDesc()));
            builder.include(latLng);
        }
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
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
