// Stand-in for the AMap SDK: the map's own controls (the stand-in map draws no buttons, so there
// is nothing to switch).
package com.amap.api.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
