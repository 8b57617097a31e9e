/*
 * Groups map points greedily into clusters and shows one marker per cluster. Each addClusterItem
 * call and each finished camera move recomputes every cluster from the full item list at the
 * current scale. It then removes the markers it placed before and adds new ones. A finished camera
 * move also asks the fence callback to redraw. The renderer is read only while markers are built,
 * so set it before adding items.
 */
package Cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import util.ReDrawPolygonCallback;

/**
 * 点聚合：按当前比例尺，相距不超过聚合半径的点合为一组，每组一个Marker，图标由ClusterRender按组内数量提供；
 * 地图视角变化后重新分组，并通知重新绘制电子围栏。每个Marker的object是其组内的RegionItem列表。
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener {
    private final AMap aMap;
    private final int clusterSize;
    /**
     * May be null; camera moves then only recluster.
     */
    private final ReDrawPolygonCallback reDrawPolygonCallback;
    /**
     * Holds every item added, in insertion order. Nothing removes items, and the order decides the
     * grouping.
     */
    private final List<RegionItem> items = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private ClusterRender clusterRender;

    /**
     * @param clusterSize 聚合半径，单位像素
     */
    public ClusterOverlay(AMap aMap, int clusterSize, Context context, ReDrawPolygonCallback reDrawPolygonCallback) {
        this.aMap = aMap;
        this.clusterSize = clusterSize;
        this.reDrawPolygonCallback = reDrawPolygonCallback;
        // The map keeps one camera-change listener, so this call replaces any earlier one.
        aMap.setOnCameraChangeListener(this);
    }

    public void setClusterRenderer(ClusterRender render) {
        clusterRender = render;
    }

    public void addClusterItem(RegionItem item) {
        // Each add reclusters everything, so adding n items one at a time makes n full passes.
        items.add(item);
        assignClusters();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Markers are rebuilt before the fences are redrawn.
        assignClusters();
        if (reDrawPolygonCallback != null) {
            reDrawPolygonCallback.reDrawPolygon();
        }
    }

    /**
     * 按当前比例尺重新分组并重绘聚合点
     */
    private void assignClusters() {
        // This is the radius in metres at the current zoom: 60 px at 2.5 m per pixel gives 150 m.
        double distance = clusterSize * aMap.getScalePerPixel();
        List<List<RegionItem>> clusters = new ArrayList<>();
        for (RegionItem item : items) {
            List<RegionItem> near = null;
            for (List<RegionItem> cluster : clusters) {
                // An item joins the first cluster whose first item is strictly closer than the
                // radius. With 200 m, points A at 0, B at 150 and C at 300 m on a line: B joins A,
                // but C starts a new cluster though it is only 150 m from B.
                if (meters(cluster.get(0).getPosition(), item.getPosition()) < distance) {
                    near = cluster;
                    break;
                }
            }
            if (near == null) {
                near = new ArrayList<>();
                clusters.add(near);
            }
            near.add(item);
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (List<RegionItem> cluster : clusters) {
            RegionItem first = cluster.get(0);
            // The marker sits at the first item's position. Its title is that item's title when
            // the item is alone, otherwise the count, e.g. "3辆".
            Marker marker = aMap.addMarker(new MarkerOptions().position(first.getPosition())
                    .title(cluster.size() == 1 ? first.getTitle() : cluster.size() + "辆")
                    .icon(icon(cluster.size())));
            marker.setObject(cluster);
            markers.add(marker);
        }
    }

    private BitmapDescriptor icon(int num) {
        // With no renderer, or a null drawable, the marker gets a null icon.
        Drawable drawable = clusterRender == null ? null : clusterRender.getDrawAble(num);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        // The square side is the larger intrinsic size, at least 1 because shapes and colours
        // report -1. A 40×30 drawable is stretched into 40×40.
        int size = Math.max(1, Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private static double meters(LatLng a, LatLng b) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }
}
