// Stand-in for the AMap SDK: a marker the map keeps until it is removed.
package com.amap.api.maps.model;

import java.util.function.Consumer;

public class Marker {
    private final MarkerOptions options;
    private final Runnable onMove;
    private final Consumer<Object> onRemove;
    private boolean infoWindowShown;
    private Object object;

    public Marker(MarkerOptions options, Runnable onMove, Consumer<Object> onRemove) {
        this.options = options;
        this.onMove = onMove;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        onMove.run();
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public boolean isDraggable() {
        return options.draggable;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Only sets a flag; MapView then draws just the title as text, unlike AMap's info window with
     * title and snippet.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
