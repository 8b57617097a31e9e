// Stand-in for the AMap navigation SDK: how the user travels.
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER, WALK, RIDE
}
