package com.mibelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import dalroria.BikeModule;
import dalroria.BikePackage;

import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** What the tests share: the back-end stand-in, CXBike as the script gets it, and waiting. */
public final class Support {
    private static BackendServer backend;

    private Support() {
    }

    /**
     * The back-end stand-in, on a free port that the JVM's proxy setting then names, so the fixed
     * host names in the code reach it too (each Robolectric sandbox has its own, so each use
     * points the proxy at this sandbox's).
     */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + backend().port();
    }

    /** CXBike as the app's script gets it: through the app's package, with a current activity. */
    public static BikeModule cxbike(Activity current) {
        return cxbike(reactContext(current));
    }

    public static BikeModule cxbike(ReactApplicationContext context) {
        return (BikeModule) new BikePackage().createNativeModules(context).get(0);
    }

    /** React Native's context while this activity is the current one. */
    public static ReactApplicationContext reactContext(Activity current) {
        ReactApplicationContext context = new ReactApplicationContext(current.getApplication());
        context.onResume(current);
        return context;
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A user's tap: xUtils drops a click bound by @Event that comes within 300 ms of the last one. */
    public static void tap(View view) {
        try {
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    /** The view with this id in the newest dialog on screen that holds one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().findViewById(id) : null;
            if (view != null) {
                return (T) view;
            }
        }
        throw new AssertionError("no dialog on screen holds view " + id);
    }

    /** A script callback that records what it is handed. */
    public static class Recorder implements Callback {
        public final List<Object> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args.length == 1 ? args[0] : args);
        }
    }

    /** A server that answers each path ending with the body a test gives it (for failure branches). */
    public static class Scripted {
        public final Map<String, String> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Scripted() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = null;
                for (Map.Entry<String, String> e : answers.entrySet()) {
                    if (path.endsWith(e.getKey()) && (body == null || e.getKey().length() > 1)) {
                        body = e.getValue();
                    }
                }
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public void stop() {
            server.stop(0);
        }
    }
}
