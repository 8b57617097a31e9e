/*
 * Reuses MapActivity's setup but fills the map from "CarParkingList". Each parking gets a titled
 * marker with its free-lot count, plus one marker per entry in its marker list. Only the parking
 * positions set the camera bounds.
 */
package com.mibelix;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import entity.CarParking;
import entity.CarparkMarker;

import java.util.List;

/**
 * 在地图上显示停车场（Intent中的"CarParkingList"）及其标记点，视角覆盖全部停车场
 */
public class ParkingMapActivity extends MapActivity {

    @Override
    protected void addMarkers(AMap aMap, LatLngBounds.Builder builder) {
        // The extra must be a non-null serialised list of CarParking.
        List<CarParking> list = (List<CarParking>) getIntent().getSerializableExtra("CarParkingList");
        for (CarParking carParking : list) {
            LatLng latLng = new LatLng(carParking.getLat(), carParking.getLon());
            aMap.addMarker(new MarkerOptions().position(latLng)
                    .title(carParking.getName())
                    .snippet("空余车位：" + carParking.getFreeLotsNum()));
            builder.include(latLng);
            // getMarkerList must not be null. These markers share the parking's title and are not
            // added to the bounds, so they can lie outside the first view.
            for (CarparkMarker marker : carParking.getMarkerList()) {
                aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(marker.getLatitude(), marker.getLongitude()))
                        .title(carParking.getName()));
            }
        }
    }
}
