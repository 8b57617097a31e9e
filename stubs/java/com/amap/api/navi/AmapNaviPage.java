// Stand-in for the AMap navigation SDK's navigation page (it needs the SDK's engine and a
// device): hands the destination on to the system's map app as a geo: ACTION_VIEW intent, and
// reports a failed start when no app takes it.
package com.amap.api.navi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        double lat = params.end.getCoordinate().latitude;
        double lon = params.end.getCoordinate().longitude;
        Uri uri = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + Uri.encode(params.end.getName()) + ")");
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            callback.onInitNaviFailure();
        }
    }
}
