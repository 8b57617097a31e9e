/*
 * An immutable position and title; the overlay clusters on the position and shows the title for
 * single-item clusters.
 */
package Cluster;

import com.amap.api.maps.model.LatLng;

/**
 * 参与聚合的一个点
 */
public class RegionItem {
    private final LatLng latLng;
    private final String title;

    public RegionItem(LatLng latLng, String title) {
        this.latLng = latLng;
        this.title = title;
    }

    public LatLng getPosition() {
        return latLng;
    }

    public String getTitle() {
        return title;
    }
}
