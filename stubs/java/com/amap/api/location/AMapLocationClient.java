// Stand-in for the AMap location SDK (the real one needs a device and AMap's servers): hands on
// to Android's LocationManager, adds the address through android.location.Geocoder when asked,
// and reports a missing permission as AMap does, with error code 12.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AndroidGeocoder;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        // Hight_Accuracy and Device_Sensors both use only the GPS provider in this stub, unlike
        // AMap, whose Hight_Accuracy mode also uses network positioning.
        String provider = option.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            started = true;
            locationManager.requestLocationUpdates(provider, option.interval, 0f, androidListener, Looper.getMainLooper());
            final Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(last);
                    }
                });
            }
        } catch (SecurityException e) {
            started = false;
            report(new AMapLocation(provider, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
        }
    }

    private void deliver(Location location) {
        if (!started || (location.isFromMockProvider() && !option.mockEnable)) {
            return;
        }
        if (option.onceLocation) {
            stopLocation();
        }
        final AMapLocation fix = new AMapLocation(location);
        if (!option.needAddress) {
            report(fix);
            return;
        }
        AndroidGeocoder.fromLocation(context, location.getLatitude(), location.getLongitude(), 1, new AndroidGeocoder.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                if (addresses != null && !addresses.isEmpty()) {
                    fix.setAddress(AndroidGeocoder.line(addresses.get(0)));
                    String city = addresses.get(0).getLocality();
                    fix.setCityCode(city == null ? "" : city);
                }
                report(fix);
            }
        });
    }

    private void report(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(androidListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
