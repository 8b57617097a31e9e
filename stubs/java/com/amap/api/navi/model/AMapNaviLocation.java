// Stand-in for the AMap navigation SDK: a position during navigation (never reported here).
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
