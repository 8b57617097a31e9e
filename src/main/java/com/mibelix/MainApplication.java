/*
 * Keeps the process-wide application instance and one slot each for three script callbacks. The
 * instance is set in onCreate, so getAppInstance returns null before that. Each setter replaces
 * the previous callback in its slot, and the getters return whatever was set last or null. It also
 * initialises xUtils with this application.
 */
package com.mibelix;

import android.app.Application;

import com.facebook.react.bridge.Callback;

import org.xutils.x;

/**
 * Holds the callbacks the script hands to CXBike, so the screens opened from it can answer
 * after the call has returned.
 */
public class MainApplication extends Application {
    private static MainApplication appInstance;

    private Callback doPayCallback;
    private Callback ebikeCallBack;
    private Callback djCallBack;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before xUtils starts, so code running during its init already sees the instance.
        appInstance = this;
        x.Ext.init(this);
    }

    public static MainApplication getAppInstance() {
        return appInstance;
    }

    public Callback getDoPayCallback() {
        return doPayCallback;
    }

    public void setDoPayCallback(Callback doPayCallback) {
        this.doPayCallback = doPayCallback;
    }

    public Callback getEbikeCallBack() {
        return ebikeCallBack;
    }

    public void setEbikeCallBack(Callback ebikeCallBack) {
        this.ebikeCallBack = ebikeCallBack;
    }

    public Callback getDjCallBack() {
        return djCallBack;
    }

    public void setDjCallBack(Callback djCallBack) {
        this.djCallBack = djCallBack;
    }
}
