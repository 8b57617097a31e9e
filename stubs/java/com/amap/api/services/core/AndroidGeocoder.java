// Stand-in for the AMap SDK's search servers: POI search, reverse geocoding and location
// addresses hand on to android.location.Geocoder, one for the process, so a run can set its
// answers; results arrive on the main thread, as AMap delivers them.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AndroidGeocoder {
    private static Geocoder geocoder;

    public interface Answer {
        /** addresses is null when the geocoder failed. */
        void onAnswer(List<Address> addresses);
    }

    public static synchronized Geocoder get(Context context) {
        if (geocoder == null) {
            geocoder = new Geocoder(context.getApplicationContext());
        }
        return geocoder;
    }

    public static void fromLocation(Context context, double lat, double lon, int max, Answer answer) {
        if (Build.VERSION.SDK_INT >= 33) {
            get(context).getFromLocation(lat, lon, max, listener(answer));
        } else {
            try {
                post(answer, get(context).getFromLocation(lat, lon, max));
            } catch (Exception e) {
                post(answer, null);
            }
        }
    }

    public static void fromLocationName(Context context, String name, int max, Answer answer) {
        if (Build.VERSION.SDK_INT >= 33) {
            get(context).getFromLocationName(name, max, listener(answer));
        } else {
            try {
                post(answer, get(context).getFromLocationName(name, max));
            } catch (Exception e) {
                post(answer, null);
            }
        }
    }

    /** The address as one line: its address lines joined, or its feature name. */
    public static String line(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            sb.append(address.getAddressLine(i));
        }
        return sb.length() > 0 ? sb.toString() : String.valueOf(address.getFeatureName());
    }

    private static Geocoder.GeocodeListener listener(final Answer answer) {
        return new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                post(answer, addresses);
            }

            @Override
            public void onError(String message) {
                post(answer, null);
            }
        };
    }

    private static void post(final Answer answer, final List<Address> addresses) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(addresses == null ? null : new ArrayList<>(addresses));
            }
        });
    }
}
