// Stand-in for the AMap services SDK: a ride route answer (never asked for here).
package com.amap.api.services.route;

public class RideRouteResult {
}
