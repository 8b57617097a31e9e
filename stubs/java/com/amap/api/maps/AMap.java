// Stand-in for the AMap SDK's map (the real one needs Android native libraries and GL): it keeps
// its markers, polygons, lines, camera and my-location point, calls the LocationSource's
// activate/deactivate when my-location is turned on and off, and has MapView draw it all flat.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    Location myLocation;
    private OnMarkerDragListener markerDragListener;
    private OnCameraChangeListener cameraChangeListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    // Recentres on every fix, whereas AMap's LOCATION_TYPE_LOCATE moves the camera
                    // to the position only once.
                    if (myLocationType == LOCATION_TYPE_LOCATE) {
                        target = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    view.invalidate();
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        }
        view.invalidate();
        if (cameraChangeListener != null) {
            CameraPosition position = getCameraPosition();
            cameraChangeListener.onCameraChange(position);
            cameraChangeListener.onCameraChangeFinish(position);
        }
    }

    private void fit(LatLngBounds b, int padding) {
        target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                (b.southwest.longitude + b.northeast.longitude) / 2);
        double width = Math.max(1, view.viewWidth() - 2 * padding);
        double height = Math.max(1, view.viewHeight() - 2 * padding);
        double dx = Math.abs(MapView.worldX(b.northeast.longitude, 0) - MapView.worldX(b.southwest.longitude, 0));
        double dy = Math.abs(MapView.worldY(b.northeast.latitude, 0) - MapView.worldY(b.southwest.latitude, 0));
        double fitZoom = Math.min(Math.log(width / Math.max(dx, 1e-9)), Math.log(height / Math.max(dy, 1e-9))) / Math.log(2);
        zoom = (float) Math.max(3, Math.min(19, fitZoom));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Metres one screen pixel spans at the camera's latitude and zoom (Web Mercator, 256 px tiles). */
    public float getScalePerPixel() {
        return (float) (156543.03392 * Math.cos(Math.toRadians(target.latitude)) / Math.pow(2, zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate, this::removeShape);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this::removeShape);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, this::removeShape);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    private void removeShape(Object shape) {
        markers.remove(shape);
        polygons.remove(shape);
        polylines.remove(shape);
        view.invalidate();
    }

    public List<Marker> getMapScreenMarkers() {
        // Gives every added marker, on screen or off, unlike AMap, which returns only the markers
        // in the visible area.
        return new ArrayList<>(markers);
    }

    /** The polygons on the map (the stand-in's view of what is drawn). */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** The lines on the map (the stand-in's view of what is drawn). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The user's long-press-and-drag of a draggable marker, as the real map reports it. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable() || markerDragListener == null) {
            return;
        }
        markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        markerDragListener.onMarkerDrag(marker);
        markerDragListener.onMarkerDragEnd(marker);
    }

    void destroy() {
        setMyLocationEnabled(false);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }
}
