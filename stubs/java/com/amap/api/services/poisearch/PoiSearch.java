// Stand-in for the AMap services SDK's POI search (AMap's servers can't be had): hands on to
// android.location.Geocoder's search by name, one page of pageSize places.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AndroidGeocoder;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Context context;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        String name = query.city.isEmpty() ? query.keyword : query.city + " " + query.keyword;
        // Asks for every place up to the end of the wanted page and skips earlier ones, unlike
        // AMap, which fetches only that page.
        AndroidGeocoder.fromLocationName(context, name, query.pageSize * (query.pageNum + 1), new AndroidGeocoder.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                if (listener == null) {
                    return;
                }
                if (addresses == null) {
                    listener.onPoiSearched(null, AMapException.CODE_AMAP_SERVICE_UNKNOWN_ERROR);
                    return;
                }
                ArrayList<PoiItem> items = new ArrayList<>();
                for (int i = query.pageSize * query.pageNum; i < addresses.size(); i++) {
                    Address a = addresses.get(i);
                    String title = a.getFeatureName() == null ? AndroidGeocoder.line(a) : a.getFeatureName();
                    items.add(new PoiItem(new LatLonPoint(a.getLatitude(), a.getLongitude()), title, AndroidGeocoder.line(a)));
                }
                listener.onPoiSearched(new PoiResult(query, items), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    public static class Query {
        final String keyword;
        final String city;
        int pageSize = 20;
        int pageNum;

        /**
         * The type is ignored here, unlike AMap, which limits results to that category.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
