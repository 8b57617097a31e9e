// Stand-in for the AMap SDK: a polygon the map keeps until it is removed.
package com.amap.api.maps.model;

import java.util.List;
import java.util.function.Consumer;

public class Polygon {
    private final PolygonOptions options;
    private final Consumer<Object> onRemove;

    public Polygon(PolygonOptions options, Consumer<Object> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
