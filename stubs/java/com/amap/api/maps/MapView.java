// Stand-in for the AMap SDK's map view: draws the stand-in map flat (Web Mercator around the
// camera): polygons, lines, marker icons and the my-location point, on a plain background.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // A plain fill takes the place of map tiles, so no streets or labels appear, unlike AMap's
        // MapView.
        setBackgroundColor(Color.rgb(236, 240, 226));
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, whose map exists from construction, unlike AMap's MapView, which must
     * get onCreate before its map works.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroy();
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double latitude, double zoom) {
        double s = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    private float[] toScreen(LatLng p, CameraPosition camera) {
        return new float[]{
                (float) (getWidth() / 2.0 + worldX(p.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom)),
                (float) (getHeight() / 2.0 + worldY(p.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom))};
    }

    private Path path(List<LatLng> points, CameraPosition camera, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] xy = toScreen(points.get(i), camera);
            if (i == 0) {
                path.moveTo(xy[0], xy[1]);
            } else {
                path.lineTo(xy[0], xy[1]);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        for (Polygon polygon : map.polygons) {
            Path path = path(polygon.getPoints(), camera, true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.min(polygon.getStrokeWidth(), 4));
            // The stroke is forced opaque and at most 4 pixels wide here, unlike AMap, which draws
            // the polygon's stroke colour and width as given.
            paint.setColor(polygon.getStrokeColor() | 0xff000000);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path(line.getPoints(), camera, false), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            float[] xy = toScreen(marker.getPosition(), camera);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, xy[0] - icon.getWidth() / 2f, xy[1] - icon.getHeight() / 2f, null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(xy[0], xy[1], 12, paint);
            }
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                paint.setTextSize(28);
                canvas.drawText(marker.getTitle(), xy[0] - paint.measureText(marker.getTitle()) / 2, xy[1] - 40, paint);
            }
        }
        Location me = map.myLocation;
        if (me != null) {
            float[] xy = toScreen(new LatLng(me.getLatitude(), me.getLongitude()), camera);
            paint.setColor(Color.rgb(33, 150, 243));
            canvas.drawCircle(xy[0], xy[1], 10, paint);
        }
    }
}
