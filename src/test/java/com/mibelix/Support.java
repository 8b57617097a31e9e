package com.mibelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import backend.BackendServer;
import dalroria.BikeModule;
import dalroria.BikePackage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the back-end stand-in, CXBike as the script gets it, and waiting. */
public final class Support {
    private static BackendServer backend;

    private Support() {
    }

    /** The back-end stand-in, on the port the JVM's proxy setting names (fixed host names reach it too). */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(Integer.getInteger("backend.port", 9887));
        }
        return backend;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + backend().port();
    }

    /** CXBike as the app's script gets it: through the app's package, with a current activity. */
    public static BikeModule cxbike(Activity current) {
        ReactApplicationContext context = new ReactApplicationContext(current.getApplication());
        context.onResume(current);
        return (BikeModule) new BikePackage().createNativeModules(context).get(0);
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A script callback that records what it is handed. */
    public static class Recorder implements Callback {
        public final List<Object> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args.length == 1 ? args[0] : args);
        }
    }
}
