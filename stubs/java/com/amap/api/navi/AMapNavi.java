// Stand-in for the AMap navigation SDK's engine (the code only holds a field of this type).
package com.amap.api.navi;

public class AMapNavi {
}
