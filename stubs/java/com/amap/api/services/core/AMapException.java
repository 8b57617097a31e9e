// Stand-in for the AMap services SDK: result codes.
package com.amap.api.services.core;

public class AMapException {
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** The search failed (the stand-in's geocoder gave no answer). */
    public static final int CODE_AMAP_SERVICE_UNKNOWN_ERROR = 1902;
}
