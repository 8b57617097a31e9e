// Stand-in for the AMap services SDK's geocoding (AMap's servers can't be had): reverse
// geocoding hands on to android.location.Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AndroidGeocoder;

import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        // Only the query's point is used here; its radius and coordinate type are dropped, whereas
        // the AMap SDK sends them with the request.
        AndroidGeocoder.fromLocation(context, query.point.getLatitude(), query.point.getLongitude(), 1, new AndroidGeocoder.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                if (listener == null) {
                    return;
                }
                if (addresses == null || addresses.isEmpty()) {
                    listener.onRegeocodeSearched(null, AMapException.CODE_AMAP_SERVICE_UNKNOWN_ERROR);
                } else {
                    listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(AndroidGeocoder.line(addresses.get(0)))),
                            AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
