// Stand-in for the AMap SDK: a line the map keeps until it is removed.
package com.amap.api.maps.model;

import java.util.List;
import java.util.function.Consumer;

public class Polyline {
    private final PolylineOptions options;
    private final Consumer<Object> onRemove;

    public Polyline(PolylineOptions options, Consumer<Object> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getColor() {
        return options.color;
    }

    public float getWidth() {
        return options.width;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
